package descriptors.context

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ThisClassReceiver
import kotlin.reflect.jvm.internal.impl.types.SimpleType

open class ClassDescriptorType(
    private val classDescriptor: ClassDescriptor,
    original: ClassDescriptorType?
) : ImplicitReceiver, ThisClassReceiver {

    /**
     * A null original makes the instance its own original.
     */
    private val original: ClassDescriptorType = original ?: this
    private val classRef: ClassDescriptor = classDescriptor

    override fun getType(): SimpleType = classDescriptor.defaultType

    /**
     * Equality and hash use only the class descriptor, so instances with different originals
     * compare equal.
     */
    override fun equals(other: Any?): Boolean = classDescriptor == (other as? ClassDescriptorType)?.classDescriptor

    override fun hashCode(): Int = classDescriptor.hashCode()

    final override fun getClassDescriptor(): ClassDescriptor = classDescriptor

    override fun toString(): String = "Class{${this.getType()}}"
}
