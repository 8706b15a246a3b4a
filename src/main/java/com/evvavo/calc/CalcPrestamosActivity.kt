/*
 * Loan installment calculator screen: the user enters an amount, an annual interest rate and a
 * term whose unit comes from a period dropdown, and the activity computes the fixed payment with
 * the annuity formula and shows it in a result panel. Two pieces of state tie the methods
 * together: currentPeriodIndex, which selects the period for the term conversion, the hint and the
 * rate division, and the values array, which calcularCuota fills, showPnlResult reads by index and
 * saveState/restoreState carry through a Bundle. The same Bundle keys serve screen rotation, the
 * extras sent with the table button, and any extras this activity is started with.
 */
package com.evvavo.calc

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputFilter
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import kotlinx.android.synthetic.main.calc.*

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlin.math.pow

/**
 * Internal rather than private so other code in the module can read the result array from a Bundle
 * written by saveState.
 */
internal const val BUNDLE_VALUES = "values"
private const val TAG = "CalcPrestamosActivity"
private const val VALUE_VISIBILITY = "visibility"
private const val VALUE_CURRENT_PERIOD_INDEX = "periodIndex"
private const val VALUE_AMOUNT = "amount"
private const val VALUE_TIME = "cuotas"
private const val VALUE_INTERES = "interes"

class CalcPrestamosActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

    /**
     * Filled by calcularCuota in a fixed order: 0 payment count, 1 per-period rate, 2 raw payment,
     * 3 raw amount, 4 periods per year, 5 formatted payment, 6 formatted rate, 7 formatted amount,
     * 8 formatted total interest, 9 formatted total. showPnlResult reads it by these indices.
     */
    private var values: Array<String> = arrayOf("")

    /**
     * Periods per year for each dropdown position: 0 years, 1 months, 2 quincenas, 3 bisemanas, 4
     * weeks, matching the hints chosen in setTimeInputData.
     */
    private val periodValues = arrayOf(1, 12, 24, 26, 52)

    private var currentPeriodIndex: Int = 0

    private val symbols : DecimalFormatSymbols = DecimalFormatSymbols(Locale.ENGLISH)

    /**
     * Lazy, so the formatter is first built after the init block has set the separators. With this
     * pattern, 1234567.5 formats as "1,234,567.50".
     */
    private val decimalFormat by lazy {  DecimalFormat("###,##0.00", symbols) }

    private val imm : InputMethodManager by lazy {  getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    private fun getMontoText(): String {
        val strMonto = findViewById<TextInputLayout>(R.id.txt_monto).editText?.text.toString()
        // Strips grouping commas so that text already formatted on focus loss, such as "1,234.50",
        // parses back as 1234.50.
        return strMonto.trim().replace(",", "");
    }

    private fun getInteresText(): String {
        return findViewById<TextInputLayout>(R.id.txt_interes).editText?.text.toString().trim()
    }

    private fun getTiempoText():String {
        return findViewById<TextInputLayout>(R.id.txt_tiempo).editText?.text.toString().trim()
    }

    init {
        symbols.decimalSeparator = '.'
        symbols.groupingSeparator = ','
    }

    /**
     * The theme is set before super.onCreate so that it applies when the layout is inflated.
     * initialize must run after setContentView because it reaches the views directly.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calc)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        Log.d(TAG, "onCreate calls.................")
        initialize()
        initAds()
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {

        super.onRestoreInstanceState(savedInstanceState)

        // This runs after onCreate, so a saved rotation state overrides anything initialize
        // restored from the intent extras.
        restoreState(savedInstanceState)
    }

    public override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        saveState(outState)
    }

    /**
     *
     * Callback para cuando se selecciona un item en el Spinner
     *
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, l: Long) {
        // Rescales the entered term to the new unit. Example: 5 years to months gives ratio 12/1 =
        // 12, so the term becomes 60. Going from 13 months to years gives 13 % 12 = 1, so the
        // result rounds up to 2. Ratios use integer division, so quincenas (24) to bisemanas (26)
        // gives ratio 1 and leaves the count unchanged.
        Log.d(TAG, "onItemSelected enter")

        vibrate()

        // verificar dato de periodo ...
        if (currentPeriodIndex != position) {

            // establecer si se ha colocado un valor
            if (!input_tiempo.text.isNullOrEmpty()) {
                // calculando valor de un periodo con respecto a otro

                val numCuotas: Int = Integer.parseInt(input_tiempo.text.toString())
                // The ratio is always the larger periods-per-year value divided by the smaller
                // one. It is computed against currentPeriodIndex, which must still hold the old
                // period at this point.
                var ratio: Int = 0

                if (currentPeriodIndex < position) // mientras menos cuota se ...
                    ratio = (periodValues[position] / periodValues[currentPeriodIndex])
                else if (currentPeriodIndex > position)
                    ratio = (periodValues[currentPeriodIndex] / periodValues[position])
                var nc: Int = 0
                if (currentPeriodIndex < position) // mientras menos cuota se ...
                {
                    val r: Int = (numCuotas * ratio)
                    // The cap of 999 keeps the result within the three-character filter used for
                    // every non-year period.
                    nc = if (r > 999) 999 else r
                } else
                    if (currentPeriodIndex > position) {
                    // para poder acomodar el valor a un entero ...
                    val r: Int = (numCuotas % ratio)
                    // A partial period counts as a whole one. The largest possible input, 999
                    // months, gives 999 % 12 = 3, so 83 + 1 = 84 years, which still fits the
                    // two-digit year filter.
                    nc = if (r == 0)
                        (numCuotas / ratio) else (numCuotas / ratio) + 1
                }
                // The years' two-digit filter would cut a longer count, such as 120 months.
                input_tiempo.filters = arrayOf(InputFilter.LengthFilter(3))
                input_tiempo.setText(nc.toString())
            }
            // This call comes after the conversion because it overwrites currentPeriodIndex, which
            // the ratio above depends on.
            setTimeInputData(position, true)
        }
    }

    /**
     * Se crea menu a partir de definicion en main_menu.xml
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The item at index 1 is treated as the mail item. It is enabled only while results are
        // shown, because mailing sends the values array.
        val mailItem = menu.getItem(1)
        mailItem.isEnabled = pnl_result.visibility == View.VISIBLE
        return true
    }

    /**
     * se setea accion para cada uno de los items del menu
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mnu_limpiar -> {
                cleanData() // limpiar datos ingresados ...
            }
            R.id.mnu_mail -> {
                val amortizacionEmail = EmailAmortizacion(this)
                amortizacionEmail.sendAmortizacionResultMail(values,txt_interes)
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * manejador para evento de click del boton de calcular
     */
    fun calcularCuota(v:View) {
        Log.d(TAG, "calcularCuota calls.................")

        var validate = true

        // The non-short-circuit `and` makes all three fields get validated, so each one shows its
        // own error even when an earlier field failed.
        validate = validate and validateInput(txt_monto)
        validate = validate and validateInput(txt_interes)

        validate = validate and validateInput(txt_tiempo)

        if (validate) {
            // la validacion de los datos fue correcto...

            val interes:Double = getInteresText().toDouble()

            var nCuotas = getTiempoText().toInt()
            val Monto : Double = getMontoText().toDouble()

            // calculo del Pago basado en el interes del periodo
            var r: Double = (interes / 100.0) / periodValues[currentPeriodIndex]
            // The rate is the annual percentage divided by periods per year. For years, both the
            // rate and the count are converted to months. Example: 12% over 2 years gives r = 0.12
            // / 1 / 12 = 0.01 and 24 payments.
            if (currentPeriodIndex == 0)
            {
                nCuotas *= 12; // si la escala de tiempo es anual entonces transformar todo a meses

                // redefiniendo tasa de interes
                r /= 12
            }

            // The annuity factor is r(1+r)^n / ((1+r)^n − 1). Example: an amount of 1000 with r =
            // 0.01 and n = 12 gives aux ≈ 1.1268 and Pa ≈ 0.08885, so V ≈ 88.85.
            val aux: Double = (r + 1).pow(nCuotas.toDouble())
            val t = r * aux

            val Pa: Double = t / (aux - 1)

            val V = Pa * Monto

            // Each amount is rounded to cents before formatting. Continuing the example, the total
            // is 12 × 88.85 ≈ 1066.19 and the total interest is 1066.19 − 1000 = 66.19.
            val paymentStr : String = "$" + decimalFormat.format((Math.round(V * 100) / 100.0))
            val amountStr : String = "$" + decimalFormat.format((Math.round(Monto * 100) / 100.0))
            val totalInterestStr: String = "$" + decimalFormat.format((Math.round((nCuotas * V - Monto) * 100) / 100.0))
            val totalStr: String = "$" + decimalFormat.format((Math.round(nCuotas * V * 100) / 100.0))

            val interesStr : String = decimalFormat.format((Math.round(interes * 100) / 100.0)) + "%"

            // Raw numbers are stored next to the display strings, so the result can be shown or
            // sent on without recalculating. For yearly terms, index 0 holds the month count and
            // index 1 the monthly rate.
            values = arrayOf(nCuotas.toString(), r.toString(), V.toString(), Monto.toString(),
                periodValues[currentPeriodIndex].toString(),
                paymentStr, interesStr,
                amountStr, totalInterestStr
                ,totalStr)

            // showing values calculated ....
            showPnlResult()
        }

    }

    /**
     * manejador de evento para click del boton "Ver Tabla"
     */
    fun showAmortizacion(v:View) {
        // se guardan todos los datos que serán mandados a activity Amortizacion
        val bundleInfo = Bundle()
        // Reusing saveState means the started activity receives the same keys that restoreState
        // reads.
        saveState(bundleInfo)

        // se invoca a activity amortizacion
        val toNewActivity = Intent(this, AmortizacionActivity::class.java)
        toNewActivity.putExtras(bundleInfo)
        startActivity(toNewActivity)
    }

    private fun initialize()
    {
        // On focus, the result panel is hidden because it may no longer match the input, and the
        // comma-free text is put back for editing. On focus loss, a valid amount is reformatted
        // with grouping, for example 1234567.5 becomes "1,234,567.50".
        txt_monto.editText?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    if (pnl_result.visibility == View.VISIBLE) {
                        pnl_result.visibility = View.GONE
                        Log.d(TAG,"ocultando panel.......")
                    }

                    txt_monto.editText?.setText(getMontoText())
                } else {
                    if (validateInput(txt_monto)) {
                        txt_monto.editText?.setText(decimalFormat.format(getMontoText().toDouble()))
                    }
                }
            }

        // This follows the amount field's pattern. A rate of 12 is shown as "12.00" after focus
        // leaves.
        txt_interes.editText?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    if (pnl_result.visibility == View.VISIBLE) {
                        pnl_result.visibility = View.GONE
                    }

                    txt_interes.editText?.setText(getInteresText())
                } else {
                    if (validateInput(txt_interes)) {
                        txt_interes.editText?.setText(decimalFormat.format(getInteresText().toDouble()))
                    }
                }
            }

        // The term field is only validated on focus loss and is never reformatted, so it stays a
        // plain integer for toInt.
        txt_tiempo.editText?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {

                    if (pnl_result.visibility == View.VISIBLE) {
                        pnl_result.visibility = View.GONE
                    }
                } else {
                    validateInput(txt_tiempo)
                }
            }

        // The dropdown takes no typed text, so the keyboard is hidden when it gains focus.
        ddl_periodo.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {

                    if (pnl_result.visibility == View.VISIBLE) {
                        pnl_result.visibility = View.GONE
                    }

                    /**
                     * Ocultar teclado
                     */
                    imm.hideSoftInputFromWindow(ddl_periodo.windowToken, 0)
                }
            }

        // Dropdown positions are used directly as indices into periodValues, so the resource order
        // has to match that array.
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.Tiempos_array, R.layout.spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ddl_periodo.setAdapter(adapter);

        /**
         * Se establece escuchador para el click en un item del Spinner
         */
        ddl_periodo.onItemClickListener = this

        /**
         * establecer filtros de ingreso para los input
         */
        txt_tiempo.editText?.filters = arrayOf(InputFilter.LengthFilter(2))
        // The term starts limited to two digits because the default period is years.
        txt_monto.editText?.filters = arrayOf(TextFilter(9,2))
        txt_interes.editText?.filters = arrayOf( TextFilter(3,2))

        /**
         * Asignando el valor por defecto a la propiedad text de ddl_periodo
         */
        ddl_periodo.setText(ddl_periodo.adapter.getItem(0).toString(), false)

        /**
         *  recuperar los datos recibidos en el intent, si los hay
         */
        if (intent.extras != null) {
            // This lets another screen open this one already filled in, using a Bundle with the
            // saveState keys.
            restoreState(intent.extras!!)
        }
    }

    private fun initAds()
    {
        // The completion callback does nothing, so the banner and interstitial loads below do not
        // wait for initialization to finish.
        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(initializationStatus: InitializationStatus ) {}
        })

        adView1.loadAd(AdRequest.Builder().build())

        AdsHelper.loadInterstitial(this)
    }

    /**
     * Returns true only when the field's text is non-empty, parses, and is greater than zero. In
     * every other case the error is shown on the layout and false is returned. Example: "0" as the
     * rate shows validateInteres, and "1.2.3" throws NumberFormatException and shows
     * validateNumberException.
     */
    private fun validateInput(input: TextInputLayout) : Boolean {

        try {
            var inputText: String = ""
            // An unrecognised layout id gets empty text, so it is always reported as empty.
            when (input.id) {
                R.id.txt_interes -> inputText = getInteresText()
                R.id.txt_monto -> inputText = getMontoText()
                R.id.txt_tiempo -> inputText = getTiempoText()
                else -> inputText = ""
            }

            if (inputText.length == 0) {
                input.isErrorEnabled = true
                input.error = this.getText(R.string.validateEmpty)
            } else {
                // Zero means no error here, which works because Android never assigns 0 as a
                // resource id.
                val errorMessageId = when (input.id) {
                    R.id.txt_interes -> if (inputText.toDouble() <= 0) R.string.validateInteres else 0
                    R.id.txt_monto -> if (inputText.toDouble() <= 0) R.string.validateMonto else 0
                    R.id.txt_tiempo -> if (inputText.toInt() <= 0) R.string.validateTiempo else 0
                    else -> 0
                }

                // Both the error text and the error state are cleared, so the layout stops showing
                // the error.
                if (errorMessageId == 0) {
                    input.error = null
                    input.isErrorEnabled = false
                    return true
                } else {
                    input.isErrorEnabled = true
                    input.error = this.getText(errorMessageId)
                }

            }
        } catch (e: Exception) {
            input.isErrorEnabled = true
            if (e is NumberFormatException)
                input.error = this.getText(R.string.validateNumberException)
            else
                input.error = this.getText(R.string.validateException)

        }

        return false
    }

    /**
     * Puts the screen back to its first-launch state: empty fields, no errors, hidden results, and
     * the period reset to years together with its hint, its two-digit filter and the dropdown
     * text.
     */
    private fun cleanData()
    {
        // poner foco al input del monto
        txt_monto.requestFocus()

        // borrado de texto de los input
        txt_monto.editText?.text?.clear()
        txt_tiempo.editText?.text?.clear()
        txt_interes.editText?.text?.clear()

        // remover muestra de errores en los input
        txt_monto.error = null
        txt_tiempo.error = null
        txt_interes.error = null

        // remover muestra de errores en los input
        txt_monto.isErrorEnabled = false
        txt_tiempo.isErrorEnabled = false
        txt_interes.isErrorEnabled = false

        // hiding all keyboards
        hideKeyboards()

        // hiding pnl_result
        pnl_result.visibility = View.GONE

        //setting periodo por defecto, al limpiar los datos...
        currentPeriodIndex = 0
        // These three lines repeat setTimeInputData(0, false), except that they do not reset
        // input_tiempo's filter.
        txt_tiempo.hint = getString(R.string.txtAnosHint)
        ddl_periodo.setText(ddl_periodo.adapter.getItem(0).toString(), false)
        txt_tiempo.editText?.filters = arrayOf(InputFilter.LengthFilter(2))
    }

    private fun vibrate() {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrate for 500 milliseconds
        if (v.hasVibrator()) {
            // VibrationEffect only exists from API 26, so older devices use the deprecated
            // overload with the same 500 ms duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(
                    VibrationEffect.createOneShot(
                        500,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                //deprecated in API 26
                v.vibrate(500)
            }
        }
    }

    private fun hideKeyboards() {
        // Each field's window token is passed in turn so that the keyboard is hidden whichever
        // field opened it.
        imm.hideSoftInputFromWindow(txt_monto.windowToken, 0)
        imm.hideSoftInputFromWindow(txt_tiempo.windowToken, 0)
        imm.hideSoftInputFromWindow(txt_interes.windowToken, 0)
    }

    /**
     * Shared by dropdown changes (with a snackbar) and by restoreState (without one). Years allow
     * two digits, and every other period allows three.
     */
    private fun setTimeInputData(position: Int, showSnackbar: Boolean) {
        currentPeriodIndex = position

        if (position == 0)
            input_tiempo?.filters = arrayOf(InputFilter.LengthFilter(2))
        else
            input_tiempo?.filters = arrayOf(InputFilter.LengthFilter(3))


        when (position) {
            0 -> txt_tiempo.hint = getString(R.string.txtAnosHint)
            1 -> txt_tiempo.hint = getString(R.string.txtMesesHint)
            2 -> txt_tiempo.hint = getString(R.string.txtQuincenasHint)
            3 -> txt_tiempo.hint = getString(R.string.txtBisemanasHint)
            4 -> txt_tiempo.hint = getString(R.string.txtSemanasHint)
        }

        if (showSnackbar) {
            when (position) {
                0 -> Snackbar.make(input_tiempo, R.string.toastAnos, Snackbar.LENGTH_LONG).show()
                1 -> Snackbar.make(input_tiempo, R.string.toastMeses, Snackbar.LENGTH_LONG)
                    .show()
                2 -> Snackbar.make(input_tiempo, R.string.toastQuincenas, Snackbar.LENGTH_LONG)
                    .show()
                3 -> Snackbar.make(input_tiempo, R.string.toastBisemana, Snackbar.LENGTH_LONG)
                    .show()
                4 -> Snackbar.make(input_tiempo, R.string.toastSemana, Snackbar.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * muestra el panel de resultado con los valores formados en el array values
     */
    private fun showPnlResult() {
        // The labels use the index layout described at the values field, and the keyboard is
        // hidden so the panel is not covered.
        if (values.isNotEmpty()) {
            lblPeriodo.text = values.get(0)
            lblInteres.text = values.get(6)
            lblMontoTotal.text = values.get(9)
            lblPaymentAmt.text = values.get(5)
            lblTotalCapital.text = values.get(7)
            lblTotalInteres.text = values.get(8)

            pnl_result.visibility = View.VISIBLE

            hideKeyboards()
        }
    }

    /**
     * grabar variables para cuando cambie la direccion de la pantalla
     */
    private fun saveState(bundle: Bundle) {
        bundle.putStringArray(BUNDLE_VALUES, values)
        // The visibility is saved so that restoreState reloads values only when results were
        // showing.
        bundle.putInt(VALUE_VISIBILITY, pnl_result.visibility)

        bundle.putInt(VALUE_CURRENT_PERIOD_INDEX, currentPeriodIndex)
        // The raw field text is stored, so a formatted amount such as "1,234.50" is restored as it
        // was typed or formatted.
        bundle.putString(VALUE_TIME, txt_tiempo.editText?.text.toString())
        bundle.putString(VALUE_AMOUNT, txt_monto.editText?.text.toString())
        bundle.putString(VALUE_INTERES, txt_interes.editText?.text.toString())
    }

    /**
     * recuperar variables globales para la activity
     */
    private fun restoreState(bundle: Bundle) {
        txt_tiempo.editText?.setText(bundle.getString(VALUE_TIME, ""))
        txt_monto.editText?.setText(bundle.getString(VALUE_AMOUNT, ""))
        txt_interes.editText?.setText(bundle.getString(VALUE_INTERES, ""))
        spin_tiempo.editText?.setText("")

        // The spinner text is set with filtering off, so restoring it does not trigger the
        // dropdown's filtering.
        currentPeriodIndex = bundle.getInt(VALUE_CURRENT_PERIOD_INDEX, 0)
        ddl_periodo.setText(ddl_periodo.adapter.getItem(currentPeriodIndex).toString(), false)

        setTimeInputData(currentPeriodIndex, false)

        // saveState always writes the array together with the visibility, so the non-null
        // assertion holds for Bundles written by saveState.
        if (bundle.getInt(VALUE_VISIBILITY, View.GONE) == View.VISIBLE) {
            values = bundle.getStringArray(BUNDLE_VALUES)!!

            // showing values....
            showPnlResult()
        }
    }
}
