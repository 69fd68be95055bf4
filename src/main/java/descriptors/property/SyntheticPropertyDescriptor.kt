package descriptors.property

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor as b_2
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor as u0_2
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor as z0_2
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationsImpl
import kotlin.reflect.jvm.internal.impl.load.java.descriptors.JavaPropertyDescriptor as PropertyDescriptorBase

/**
 * A property built from existing methods. It is mutable only when a setter method is present.
 */
class SyntheticPropertyDescriptor(
    ownerDescriptor: e_2,
    private val getterMethod: z0_2,
    private val setterMethod: z0_2?,
    private val overriddenProperty: u0_2
) : PropertyDescriptorBase(ownerDescriptor, AnnotationsImpl(emptyList()), getterMethod.modality, getterMethod.visibility, setterMethod != null, overriddenProperty.name, getterMethod.source, null, b_2.Kind.DECLARATION, false, null)
