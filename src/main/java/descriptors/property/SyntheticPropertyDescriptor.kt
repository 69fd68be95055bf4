package descriptors.property

import r4.b_2
import r4.e_2
import r4.u0_2
import r4.z0_2
import s4.g_2

/**
 * A property built from existing methods. It is mutable only when a setter method is present.
 */
class SyntheticPropertyDescriptor(
    ownerDescriptor: e_2,
    private val getterMethod: z0_2,
    private val setterMethod: z0_2?,
    private val overriddenProperty: u0_2
) : PropertyDescriptorBase(ownerDescriptor, g_2.A.b(), getterMethod.j(), getterMethod.visibility, setterMethod != null, overriddenProperty.name, getterMethod.source, null, b_2.a_2.DECLARATION, false, null)
