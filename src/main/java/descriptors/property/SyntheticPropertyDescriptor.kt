package descriptors.property

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationsImpl
import kotlin.reflect.jvm.internal.impl.load.java.descriptors.JavaPropertyDescriptor

/**
 * A property built from existing methods. It is mutable only when a setter method is present.
 */
class SyntheticPropertyDescriptor(
    ownerDescriptor: ClassDescriptor,
    private val getterMethod: SimpleFunctionDescriptor,
    private val setterMethod: SimpleFunctionDescriptor?,
    private val overriddenProperty: PropertyDescriptor
) : JavaPropertyDescriptor(ownerDescriptor, AnnotationsImpl(emptyList()), getterMethod.modality, getterMethod.visibility, setterMethod != null, overriddenProperty.name, getterMethod.source, null, CallableMemberDescriptor.Kind.DECLARATION, false, null)
