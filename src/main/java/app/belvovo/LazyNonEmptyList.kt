/*
 * Holds annotations that are computed lazily through the storage manager but always reports itself
 * as non-empty, so checking it never triggers the computation. findAnnotation and hasAnnotation
 * use the interface's default implementations on this container, which load the list.
 */
package app.belvovo

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedAnnotations
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

class LazyNonEmptyList(
    storageManager: StorageManager,
    compute: () -> List<AnnotationDescriptor>,
) : DeserializedAnnotations(storageManager, compute) {
    override fun isEmpty(): Boolean = false
    override fun findAnnotation(fqName: FqName): AnnotationDescriptor? = Annotations.DefaultImpls.findAnnotation(this, fqName)
    override fun hasAnnotation(fqName: FqName): Boolean = Annotations.DefaultImpls.hasAnnotation(this, fqName)
}
