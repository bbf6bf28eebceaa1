package app.defaults

import R4.h_2
import R4.k_2
import R4.m_2
import org.junit.Assert.*
import org.junit.Test

class DefaultValueSupplierTest {
  @Test
  fun intKindsGiveFreshValue() {
    val supplier = DefaultValueSupplier(11)
    val value = supplier.invoke() as IntValue
    assertEquals(6, value.value)
    assertNotSame(value, supplier.invoke())
  }

  @Test
  fun otherKinds() {
    assertSame(k_2.a, DefaultValueSupplier(13).invoke())
    assertSame(k_2.a, DefaultValueSupplier(m_2()).invoke())
    assertTrue(DefaultValueSupplier(15).invoke() is h_2)
    assertTrue(DefaultValueSupplier(18).invoke() as Int >= 65536)
    assertEquals(33554432, DefaultValueSupplier(-1).invoke())
  }
}
