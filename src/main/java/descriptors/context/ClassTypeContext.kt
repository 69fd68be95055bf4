package descriptors.context

import i6.e0_2
import r4.e_2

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
