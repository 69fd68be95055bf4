package descriptors.context

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor as a_2
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.AbstractReceiverValue as TypeContext
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver as ContextProvider
import kotlin.reflect.jvm.internal.impl.types.KotlinType as e0_2

/**
 * A type context tied to one declaration; the receiver type is passed to the base class.
 */
class DeclarationContext(
    val declarationDescriptor: a_2,
    receiverType: e0_2,
    contextProvider: ContextProvider?
) : TypeContext(receiverType, contextProvider) {

    override fun toString(): String = "Cxt { $declarationDescriptor }"
}
