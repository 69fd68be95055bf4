package descriptors.context

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.AbstractReceiverValue
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver
import kotlin.reflect.jvm.internal.impl.types.KotlinType

/**
 * A type context tied to one declaration; the receiver type is passed to the base class.
 */
class DeclarationContext(
    val declarationDescriptor: CallableDescriptor,
    receiverType: KotlinType,
    contextProvider: ImplicitReceiver?
) : AbstractReceiverValue(receiverType, contextProvider) {

    override fun toString(): String = "Cxt { $declarationDescriptor }"
}
