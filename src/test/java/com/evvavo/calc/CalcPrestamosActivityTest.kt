/*
 * Checks the loan calculator screen through its widgets, using the helpers that fill fields, tap
 * buttons by their text and pick periods from the dropdown. The tests cover the empty screen the
 * launcher opens, the result for 1000 at 12% over one year, the error each field gets for bad
 * input, the digit limits on typed numbers, conversion of the time when the period changes,
 * clearing from the menu, and state kept across recreation. Each test starts its own activity, so
 * no state carries over between tests.
 */
package com.evvavo.calc

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalcPrestamosActivityTest {

    /**
     * This returns null when the field shows no error, which the assertNull checks below rely on.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    private fun Activity.hint(id: Int) = findViewById<TextInputLayout>(id).hint.toString()

    @Test
    fun startsFromTheLauncherWithTheCalculatorScreen() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher intent comes from the manifest. Loading its class by name checks that the
        // launcher entry opens the calculator without the test naming the class itself.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()

        assertEquals("", activity.field(R.id.txt_monto).text.toString())
        assertEquals("", activity.field(R.id.txt_interes).text.toString())
        assertEquals("", activity.field(R.id.txt_tiempo).text.toString())
        assertEquals("Años", activity.text(R.id.ddl_periodo))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pnl_result).visibility)
    }

    @Test
    fun computesTheInstalment() {
        val activity = computedCalculator()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pnl_result).visibility)
        // One year, read as years, becomes 12 monthly periods.
        assertEquals("12", activity.text(R.id.lblPeriodo))
        assertEquals("12.00%", activity.text(R.id.lblInteres))
        // The total paid is the 1000 borrowed plus 66.19 of interest.
        assertEquals("$1,066.19", activity.text(R.id.lblMontoTotal))
        assertEquals("$88.85", activity.text(R.id.lblPaymentAmt))
        assertEquals("$1,000.00", activity.text(R.id.lblTotalCapital))
        assertEquals("$66.19", activity.text(R.id.lblTotalInteres))
    }

    @Test
    fun refusesBadInputWithEachFieldsOwnError() {
        val activity = startCalculator()
        // A lone point is not a number, 0% interest is refused and an empty time is refused. One
        // tap shows all three errors, not just the first.
        activity.fill(".", "0", "")
        activity.click("Calcular")
        assertEquals(activity.getString(R.string.validateNumberException), activity.error(R.id.txt_monto))
        assertEquals(activity.getString(R.string.validateInteres), activity.error(R.id.txt_interes))
        assertEquals(activity.getString(R.string.validateEmpty), activity.error(R.id.txt_tiempo))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pnl_result).visibility)

        activity.fill("0", "12", "1")
        activity.click("Calcular")
        // A zero amount is refused. The interest of 12 now passes, and its earlier error is
        // removed.
        assertEquals(activity.getString(R.string.validateMonto), activity.error(R.id.txt_monto))
        assertNull(activity.error(R.id.txt_interes))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pnl_result).visibility)

        // Leaving a field checks it too.
        activity.field(R.id.txt_tiempo).apply { requestFocus(); text = "0" }
        // The time field was focused before its text was set, so moving focus here is a real loss
        // of focus that triggers its check.
        activity.field(R.id.txt_monto).requestFocus()
        assertEquals(activity.getString(R.string.validateTiempo), activity.error(R.id.txt_tiempo))
    }

    @Test
    fun keepsTypedNumbersWithinTheirDigits() {
        val activity = startCalculator()
        val monto = activity.field(R.id.txt_monto)
        val interes = activity.field(R.id.txt_interes)

        // The amount allows 9 digits before the point and 2 after. Appending "3" would make 3
        // decimals, inserting "1" would make 10 integer digits, and "a" matches no digit, so all
        // three edits are refused.
        monto.text = "123456789.12"
        (monto.text as Editable).append("3")
        (monto.text as Editable).insert(0, "1")
        (monto.text as Editable).append("a")
        assertEquals("123456789.12", monto.text.toString())
        (monto.text as Editable).delete(9, 10)
        assertEquals("123456789.12", monto.text.toString())

        // Interest allows 3 digits before the point and 2 after. The first "9" makes 999.99. The
        // second "9", the leading "1" and the extra "." each break the pattern.
        interes.text = "999.9"
        (interes.text as Editable).append("9")
        (interes.text as Editable).append("9")
        (interes.text as Editable).insert(0, "1")
        (interes.text as Editable).append(".")
        assertEquals("999.99", interes.text.toString())

        // The amount's grouping commas, written when the field loses focus, still pass.
        monto.requestFocus()
        monto.text = "123456789"
        interes.requestFocus()
        // Losing focus writes grouping commas and two decimals. The filter strips commas before
        // matching, so this 9-digit text still passes.
        assertEquals("123,456,789.00", monto.text.toString())
        monto.requestFocus()
        // Regaining focus removes the commas and keeps the decimals.
        assertEquals("123456789.00", monto.text.toString())
    }

    @Test
    fun changingThePeriodConvertsTheTime() {
        val activity = startCalculator()
        val tiempo = activity.field(R.id.txt_tiempo)
        tiempo.text = "2"

        // Position 1 is Meses, so 2 years become 2 × 12 = 24.
        activity.pickPeriod(1)
        assertEquals("24", tiempo.text.toString())
        assertEquals("Meses", activity.text(R.id.ddl_periodo))
        assertEquals(activity.getString(R.string.txtMesesHint), activity.hint(R.id.txt_tiempo))
        // A message is shown for each switch. viewWithText finds it only while it is on screen.
        assertNotNull(activity.viewWithText(activity.getString(R.string.toastMeses)))

        tiempo.text = "25"
        // 25 months is 25 / 12 ≈ 2.08 years, which rounds up to 3.
        activity.pickPeriod(0)
        assertEquals("3", tiempo.text.toString())
        assertEquals(activity.getString(R.string.txtAnosHint), activity.hint(R.id.txt_tiempo))
        assertNotNull(activity.viewWithText(activity.getString(R.string.toastAnos)))
        tiempo.text = "123"
        // In years, the field keeps two digits, so 123 ends as 12.
        assertEquals("12", tiempo.text.toString())
    }

    @Test
    fun convertsUpWithTheCapAndDownByExactOrRoundedUpDivision() {
        val activity = startCalculator()
        val tiempo = activity.field(R.id.txt_tiempo)

        tiempo.text = "10"
        activity.pickPeriod(1)
        // 10 years become 10 × 12 = 120 months. Converting back divides exactly to 10.
        assertEquals("120", tiempo.text.toString())
        activity.pickPeriod(0)
        assertEquals("10", tiempo.text.toString())

        tiempo.text = "99"
        activity.pickPeriod(4)
        // Converting 99 up would need more than three digits, so the value stops at the cap of
        // 999.
        assertEquals("999", tiempo.text.toString())
        activity.pickPeriod(3)
        // Converting down, 999 does not divide exactly, so the result is rounded up to 500.
        assertEquals("500", tiempo.text.toString())
    }

    @Test
    fun clearEmptiesTheScreenAndGoesBackToYears() {
        val activity = computedCalculator()
        activity.pickPeriod(1)
        // The error is set directly so that clearing has to remove an error it did not set itself.
        activity.findViewById<TextInputLayout>(R.id.txt_interes).error = "x"

        // menu() rebuilds the action bar menu. performIdentifierAction runs the clear item as a
        // tap would.
        activity.menu().performIdentifierAction(R.id.mnu_limpiar, 0)

        for (id in listOf(R.id.txt_monto, R.id.txt_interes, R.id.txt_tiempo)) {
            assertEquals("", activity.field(id).text.toString())
            assertNull(activity.error(id))
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pnl_result).visibility)
        assertEquals("Años", activity.text(R.id.ddl_periodo))
        assertEquals(activity.getString(R.string.txtAnosHint), activity.hint(R.id.txt_tiempo))

        // The time is read as years again.
        activity.fill("1000", "12", "1")
        activity.click("Calcular")
        // 12 periods from "1" show the time is read as years again, not months.
        assertEquals("12", activity.text(R.id.lblPeriodo))
    }

    @Test
    fun keepsFieldsPeriodAndResultsOnRotation() {
        // The controller is kept so that recreate can rebuild this same activity from its saved
        // state.
        val controller = Robolectric.buildActivity(CalcPrestamosActivity::class.java).setup()
        controller.get().apply {
            pickPeriod(1)
            fill("1000", "12", "12")
            click("Calcular")
        }

        val activity = controller.recreate().get()

        assertEquals("1000", activity.field(R.id.txt_monto).text.toString())
        assertEquals("12", activity.field(R.id.txt_interes).text.toString())
        // The time is still 12 in Meses, so restoring does not convert it again.
        assertEquals("12", activity.field(R.id.txt_tiempo).text.toString())
        assertEquals("Meses", activity.text(R.id.ddl_periodo))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pnl_result).visibility)
        // Twelve months gives the same payment as one year.
        assertEquals("$88.85", activity.text(R.id.lblPaymentAmt))
    }
}
