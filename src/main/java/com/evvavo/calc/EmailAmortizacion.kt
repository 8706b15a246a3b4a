/*
 * Writes the amortization schedule to a CSV file in the app's external files directory and offers
 * it through a send intent along with a short text summary. sendAmortizacionResultMail only checks
 * that external storage is mounted and hands the values to AdsHelper.showInterstitial. The file is
 * built and the intent started in onContinueWork, either after an interstitial closes or at once
 * if none is loaded. Rows use the same formulas and array positions as the on-screen table.
 */
package com.evvavo.calc

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import au.com.bytecode.opencsv.CSVWriter
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.round

// Logging tag id used to search log data
private const val TAG = "EmailAmortizacion"

class EmailAmortizacion(private val context: Context) : AdsHelper.AdHelperListener {
    /**
     * The same file name is used each time, so each send overwrites the previous table.
     */
    private val pathFile: String = context.getExternalFilesDir(null)?.absolutePath + "/Table.csv"
    private val symbols = DecimalFormatSymbols(Locale.ENGLISH)
    private val decimalFormat: DecimalFormat by lazy { DecimalFormat("###,##0.00", symbols) }

    init {
        // Runs before decimalFormat is first used, because that property is lazy.
        symbols.apply {
            decimalSeparator = '.'
            groupingSeparator = ','
        }
    }

    /**
     * Returns true once the work is handed to AdsHelper, before the file exists, and false after
     * showing a snackbar. Exceptions from preparing the mail reach the catch below only when no ad
     * was loaded, since only then does onContinueWork run inside this call.
     */
    fun sendAmortizacionResultMail(values: Array<String>, v: View): Boolean {
        var success = false

        try {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                AdsHelper.showInterstitial(this, values)
                success = true
            } else {
                Log.d(TAG, "Not found a mounted storage for save file.")
                Snackbar.make(v, context.getString(R.string.mail_storage_error), Snackbar.LENGTH_LONG).show()
            }
        } catch (ex: Exception) {
            Log.d(TAG, "Unable to start mail intent", ex)
            Snackbar.make(v, context.getString(R.string.mail_unknown_error), Snackbar.LENGTH_LONG).show()
        }

        return success
    }

    // Show Interstitial callback
    override fun onContinueWork(obj: Any?) {
        // The cast relies on sendAmortizacionResultMail passing the values array as obj.
        prepareMail(obj as Array<String>)
    }

    private fun prepareMail(values: Array<String>) {
        val emailText = buildCsvFile(values)

        val shareIntent = Intent(Intent.ACTION_SEND)

        // The authority is the package name plus ".provider" and has to match the app's declared
        // provider; the read grant lets the receiving app open the URI.
        val fileProvider = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", File(pathFile))

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileProvider)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.mailSubject))
        shareIntent.putExtra(Intent.EXTRA_TEXT, emailText)

        context.startActivity(shareIntent)
    }

    private fun buildCsvFile(values: Array<String>): String {
        var resto = values[3].toDouble()
        try {
            var sumaInteres: Double
            var sumaCapital: Double

            // FileWriter without append truncates the file, so it holds only this table.
            val csvWriter = CSVWriter(FileWriter(pathFile), ',')

            // Set the headers row into the csv
            csvWriter.writeNext(arrayOf(context.getText(R.string.tableNumero).toString(),
                    context.getText(R.string.tableInteres).toString(),
                    context.getText(R.string.tableCapital).toString(),
                    context.getText(R.string.tableSaldo).toString()))

            val quotas = values[0].toInt()
            // resto starts again from values[3] on each call, so every file begins at the starting
            // balance.
            for (cont in 1..quotas) {
                sumaInteres = values[1].toDouble() * resto
                sumaCapital = values[2].toDouble() - sumaInteres
                resto -= sumaCapital

                csvWriter.writeNext(arrayOf(cont.toString(),
                        "$" + decimalFormat.format(round(sumaInteres * 100) / 100),
                        "$" + decimalFormat.format(round(sumaCapital * 100) / 100),
                        "$" + decimalFormat.format(round(resto * 100) / 100)))
            }

            // Add the last line with the total
            csvWriter.writeNext(arrayOf(context.getString(R.string.table_total_text), values[8], values[7]))

            // Closing flushes the rows to disk before prepareMail hands the file to the send
            // intent.
            csvWriter.close()

            // trimIndent strips the shared leading whitespace, so each summary line starts at
            // column zero.
            return """
                            ${context.getText(R.string.tableResultMonto)} ${values[7]}
                            ${context.getText(R.string.tableResultInteres)} ${values[6]}
                            ${context.getText(R.string.tableResultcuota)} ${values[5]}
                            ${context.getText(R.string.tableResultMeses)}: ${values[0]}
                            """.trimIndent()
        } catch (ex: Exception) {
            Log.e(TAG, "Error while build csv file", ex)
            // Rethrown after logging, so prepareMail never starts the intent after a failed write.
            throw ex
        }
    }
}
