package descriptors.context

import i6.e0_2
import r4.a_2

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
