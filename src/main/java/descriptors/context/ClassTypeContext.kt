package descriptors.context

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.AbstractReceiverValue
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver
import kotlin.reflect.jvm.internal.impl.types.KotlinType

class ClassTypeContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: KotlinType,
    contextProvider: ImplicitReceiver?
) : AbstractReceiverValue(receiverType, contextProvider) {

    /**
     * Prints the receiver type first, then the class descriptor.
     */
    override fun toString(): String = "${getType()}: Ctx { $classDescriptor }"
}
