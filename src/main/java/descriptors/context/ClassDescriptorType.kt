package descriptors.context

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver as ContextProvider
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ThisClassReceiver as ClassifierHolder
import kotlin.reflect.jvm.internal.impl.types.SimpleType as m0_2

open class ClassDescriptorType(
    private val classDescriptor: e_2,
    original: ClassDescriptorType?
) : ContextProvider, ClassifierHolder {

    /**
     * A null original makes the instance its own original.
     */
    private val original: ClassDescriptorType = original ?: this
    private val classRef: e_2 = classDescriptor

    override fun getType(): m0_2 = classDescriptor.defaultType

    /**
     * Equality and hash use only the class descriptor, so instances with different originals
     * compare equal.
     */
    override fun equals(other: Any?): Boolean = classDescriptor == (other as? ClassDescriptorType)?.classDescriptor

    override fun hashCode(): Int = classDescriptor.hashCode()

    final override fun getClassDescriptor(): e_2 = classDescriptor

    override fun toString(): String = "Class{${this.getType()}}"
}
