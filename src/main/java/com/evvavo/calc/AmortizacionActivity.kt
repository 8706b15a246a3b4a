/*
 * Shows a loan's amortization schedule as a table built from a string array passed in the
 * launching intent's extras, with a banner ad and a menu action that mails the schedule. The array
 * is read by position: index 0 is the installment count, index 1 is multiplied by the balance,
 * index 2 minus that product gives the capital part, index 3 is the starting balance, and indices
 * 5 to 8 are shown as given. Leaving by the back key or the home button goes through AdsHelper,
 * which may show an interstitial first. CalcPrestamosActivity is then reopened with the same
 * extras.
 */
package com.evvavo.calc

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.round

class AmortizacionActivity : AppCompatActivity(), AdsHelper.AdHelperListener {

    /**
     * Replaced by the intent extras in initialize, so the mail action and the return navigation
     * reuse the same values.
     */
    private var bundle: Bundle = Bundle()
    private val symbols = DecimalFormatSymbols(Locale.ENGLISH)
    /**
     * Lazy, so it is built after the init block has set '.' and ',' as separators, whatever the
     * device locale.
     */
    private val decimalFormat: DecimalFormat by lazy { DecimalFormat("###,##0.00", symbols) }

    init {
        symbols.apply {
            decimalSeparator = '.'
            groupingSeparator = ','
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tabla)

        initialize()
        initAds()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.calc_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                showInterstitialBack()
                true
            }
            R.id.mnuEnvioMail -> {
                val emailAmortizacion = EmailAmortizacion(this)

                // Non-null asserted: the extras read in initialize must contain BUNDLE_VALUES, or
                // this throws.
                val values = bundle.getStringArray(BUNDLE_VALUES)!!
                val view: TextView = findViewById(R.id.lblMontoResultAmort)

                emailAmortizacion.sendAmortizacionResultMail(values, view)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Does not call super, so the back key never just finishes this screen and always goes through
     * showInterstitialBack.
     */
    override fun onBackPressed() {
        showInterstitialBack()
    }

    // Show Interstitial callback
    override fun onContinueWork(obj: Any?) {
        // Reached after the interstitial closes, or at once when none was loaded, so navigation
        // happens in both cases.
        goToCalcActivity()
    }

    private fun initialize() {
        supportActionBar?.setHomeButtonEnabled(true)

        // Throws if the activity was started without extras; every later read of BUNDLE_VALUES
        // relies on this assignment.
        bundle = intent.extras!!

        val values = bundle.getStringArray(BUNDLE_VALUES)!!

        findViewById<TextView>(R.id.lbl_monto).text = values[7]

        findViewById<TextView>(R.id.lbl_payment).text = values[5]

        findViewById<TextView>(R.id.lbl_interest).text = values[6]

        findViewById<TextView>(R.id.lbl_quotas).text = values[0]

        fillTable(values)
    }

    private fun showInterstitialBack() {
        // Only the first back navigation in the process tries an interstitial, and
        // showInterstitial then navigates through onContinueWork. Later back navigations go to
        // CalcPrestamosActivity directly.
        if (AdsHelper.showBackInterstitial())
            AdsHelper.showInterstitial(this, null)
        else
            goToCalcActivity()
    }

    private fun goToCalcActivity() {
        val vuelta = Intent(applicationContext, CalcPrestamosActivity::class.java)
        // If CalcPrestamosActivity is already in the task, the activities above it, including this
        // one, are closed instead of stacking a new copy.
        vuelta.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        vuelta.putExtras(bundle)
        startActivity(vuelta)
    }

    private fun initAds() {
        // The listener is empty, so the banner request below is sent without waiting for
        // initialization to finish.
        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(status: InitializationStatus?) {
            }
        })

        val adView: AdView = findViewById(R.id.adView2)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun fillTable(values: Array<String>) {
        var resto = values[3].toDouble()
        var sumaInteres: Double
        var sumaCapital: Double
        // 8 dp converted to whole pixels, used as the left margin of the first column.
        val dp2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        // One LayoutParams instance is shared by the first cell of every row and of the total row.
        val margin = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)
        margin.setMargins(dp2, 0, 0, 0)

        val quotas = values[0].toInt()
        // Each pass is one installment: interest is rate times balance, capital is installment
        // minus interest, and the balance drops by capital. With balance 1000, rate 0.01 and
        // installment 100, row 1 gives 10.00, 90.00, 910.00 and row 2 gives 9.10, 90.90, 819.10.
        // If quotas is 0 or less, no rows are added, not even the total row.
        for (cont in 1..quotas) {
            val amortizacionRow = TableRow(this)
            val numero = TextView(this)
            val interes = TextView(this)
            val capital = TextView(this)
            val saldo = TextView(this)
            sumaInteres = values[1].toDouble() * resto
            sumaCapital = values[2].toDouble() - sumaInteres
            resto -= sumaCapital

            numero.text = cont.toString()

            numero.layoutParams = margin
            // Rounds to cents before formatting; the pattern forces two decimals and groups
            // thousands, e.g. 1234.5 becomes "$1,234.50".
            interes.text = "$" + decimalFormat.format(round(sumaInteres * 100) / 100)
            capital.text = "$" + decimalFormat.format(round(sumaCapital * 100) / 100)
            saldo.text = "$" + decimalFormat.format(round(resto * 100) / 100)

            // Even rows are shaded, giving alternating stripes.
            if (cont % 2 == 0)
                amortizacionRow.setBackgroundColor(ContextCompat.getColor(this, R.color.primary_light))

            amortizacionRow.addView(numero, 0)
            amortizacionRow.addView(interes, 1)
            amortizacionRow.addView(capital, 2)
            amortizacionRow.addView(saldo, 3)

            findViewById<TableLayout>(R.id.tbl_amortizacion).addView(amortizacionRow)

            // Added once, after the last installment row; its three cells put values[8] under the
            // interest column and values[7] under the capital column.
            if (cont == quotas) {
                val totalRow = TableRow(this)
                val txtTotal = TextView(this)
                val txtInteresTotal = TextView(this)
                val txtMontoTotal = TextView(this)
                txtTotal.setText(R.string.amortizationTotal)
                txtTotal.layoutParams = margin
                txtTotal.setTypeface(null, Typeface.BOLD_ITALIC)
                txtInteresTotal.text = values[8]
                txtMontoTotal.text = values[7]
                txtInteresTotal.setTypeface(null, Typeface.BOLD_ITALIC)
                txtMontoTotal.setTypeface(null, Typeface.BOLD_ITALIC)

                // Shaded only when the last installment row was not, so the stripe pattern
                // continues.
                if (cont % 2 != 0)
                    totalRow.setBackgroundColor(ContextCompat.getColor(this, R.color.primary_light))

                totalRow.addView(txtTotal, 0)
                totalRow.addView(txtInteresTotal, 1)
                totalRow.addView(txtMontoTotal, 2)
                findViewById<TableLayout>(R.id.tbl_amortizacion).addView(totalRow)
            }
        }
    }
}
