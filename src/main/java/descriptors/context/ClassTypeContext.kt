package descriptors.context

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.AbstractReceiverValue as TypeContext
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver as ContextProvider
import kotlin.reflect.jvm.internal.impl.types.KotlinType as e0_2

class ClassTypeContext(
    private val classDescriptor: e_2,
    receiverType: e0_2,
    contextProvider: ContextProvider?
) : TypeContext(receiverType, contextProvider) {

    /**
     * Prints the receiver type first, then the class descriptor.
     */
    override fun toString(): String = "${getType()}: Ctx { $classDescriptor }"
}
