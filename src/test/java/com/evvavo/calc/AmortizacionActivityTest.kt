/*
 * Drives the amortization screen along the paths a user takes. openedTable computes 1000 at 12%
 * over one year in the calculator, taps the table button, and builds the table screen from the
 * intent that tap started, so the extras under test are the ones the calculator sends. The tests
 * then check the figures and rows the table draws, that back and home each reopen a filled
 * calculator, and what AdsHelper does when no interstitial has loaded.
 */
package com.evvavo.calc

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens the table with the intent that the calculator's own button starts. */
fun openedTable(): AmortizacionActivity {
    val calculator = computedCalculator()
    calculator.click(calculator.getString(R.string.btnTabla))
    // nextStartedActivity removes and returns the intent the tap queued. If the button started
    // nothing, it is null and the next line fails.
    val intent = shadowOf(calculator).nextStartedActivity
    assertEquals(AmortizacionActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(AmortizacionActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class AmortizacionActivityTest {

    private fun TableRow.cells() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun showsOneRowAQuotaAndTheTotals() {
        val table = openedTable()

        assertEquals("$1,000.00", table.text(R.id.lbl_monto))
        // 1% a month over 12 months gives 1000 × 0.01 / (1 − 1.01^−12) ≈ 88.85.
        assertEquals("$88.85", table.text(R.id.lbl_payment))
        assertEquals("12.00%", table.text(R.id.lbl_interest))
        assertEquals("12", table.text(R.id.lbl_quotas))
        val rows = table.findViewById<TableLayout>(R.id.tbl_amortizacion).let { layout ->
            (0 until layout.childCount).map { layout.getChildAt(it) as TableRow }
        }
        // There are twelve instalment rows and one totals row.
        assertEquals(13, rows.size)
        // In the first row, interest is 1% of 1000 = 10.00, capital is 88.85 − 10.00 = 78.85, and
        // the balance is 1000 − 78.85 = 921.15.
        assertEquals(listOf("1", "$10.00", "$78.85", "$921.15"), rows[0].cells())
        assertEquals("$0.00", rows[11].cells()[3])
        // $66.19 matches the unrounded payment, 12 × 88.8488 − 1000, and not 12 × 88.85 − 1000 =
        // 66.20.
        assertEquals(listOf("Total", "$66.19", "$1,000.00"), rows[12].cells())
        // Only the first two rows are checked: the first has no background and the second is
        // filled with primary_light.
        assertNull(rows[0].background)
        assertEquals(ContextCompat.getColor(table, R.color.primary_light), (rows[1].background as ColorDrawable).color)
    }

    @Test
    fun backKeyAndHomeReturnToTheFilledCalculator() {
        val table = openedTable()
        table.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        table.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(table).clickMenuItem(android.R.id.home)

        // Each nextStartedActivity call removes one intent, in order, so the list holds the back
        // key's intent and then home's.
        for (intent in listOf(shadowOf(table).nextStartedActivity, shadowOf(table).nextStartedActivity)) {
            assertEquals(CalcPrestamosActivity::class.java.name, intent.component!!.className)
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
            // Building the calculator from the intent alone shows that the intent carries what the
            // calculator needs to refill its fields and show the result again.
            val calculator = startCalculator(intent)
            assertEquals("1000", calculator.field(R.id.txt_monto).text.toString())
            assertEquals("12", calculator.field(R.id.txt_interes).text.toString())
            assertEquals("1", calculator.field(R.id.txt_tiempo).text.toString())
            assertEquals(View.VISIBLE, calculator.findViewById<View>(R.id.pnl_result).visibility)
            assertEquals("$88.85", calculator.text(R.id.lblPaymentAmt))
        }
    }

    @Test
    fun withNoAdLoadedTheInterstitialGoesOnAtOnceAndTheBackOneIsOfferedOnce() {
        var continuedWith: Any? = null
        val values = arrayOf("12")
        // InterstitialAd.isLoaded() returns false, so showInterstitial reports false and calls
        // onContinueWork at once with the same array object it was given.
        val shown = AdsHelper.showInterstitial(object : AdsHelper.AdHelperListener {
            override fun onContinueWork(obj: Any?) {
                continuedWith = obj
            }
        }, values)

        assertFalse(shown)
        assertSame(values, continuedWith)
        // The first call's result is not checked. The test only requires that a second call
        // returns false.
        AdsHelper.showBackInterstitial()
        assertFalse(AdsHelper.showBackInterstitial())
    }
}
