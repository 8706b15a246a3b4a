/*
 * Checks the mail that sends the amortization table, from both the calculator menu and the table
 * menu. Both paths are expected to produce the same send intent: a subject, a four-line body, and
 * a content URI to Table.csv in the app's external files folder, whose rows the helper reads and
 * checks. @Before clears FileProvider's cache and mounts storage for each test. The unmounted case
 * shows a message and starts nothing. The last test calls Email directly after pointing its file
 * path at a folder this host has.
 */
package com.evvavo.calc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EmailAmortizacionTest {

    /**
     * FileProvider keeps its roots for the life of the process, while Robolectric gives each test
     * a new external files folder: the roots are found anew for each test.
     */
    @Before
    fun mountStorage() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Storage is mounted by default. The unmounted test sets its own state after this runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /** The mail started from this screen: its intent, and the CSV that its stream points at. */
    private fun assertMailSent(activity: Activity) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(activity.getString(R.string.mailSubject), intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT)?.toString())
        // The body has amount, rate, payment and instalment count, each on its own line.
        assertEquals("Monto: $1,000.00\nInterés: 12.00%\nCuota: $88.85\nNúmero de cuotas: 12",
            intent.getStringExtra(Intent.EXTRA_TEXT))
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI under the app's FileProvider authority, not a file path.
        assertEquals("content", stream.scheme)
        assertEquals("com.evvavo.calc.provider", stream.authority)

        // The CSV is read straight from disk, so the check covers what was written and not just
        // the URI.
        val lines = File(activity.getExternalFilesDir(null), "Table.csv").readLines()
        assertEquals("Table.csv", stream.lastPathSegment)
        // The file has a header, 12 instalment rows and a totals row, with every field quoted.
        assertEquals(14, lines.size)
        assertEquals("\"Número\",\"Interés\",\"Capital\",\"Saldo\"", lines[0])
        assertEquals("\"1\",\"$10.00\",\"$78.85\",\"$921.15\"", lines[1])
        assertTrue(lines[12].startsWith("\"12\",") && lines[12].endsWith(",\"$0.00\""))
        assertEquals("\"Total\",\"$66.19\",\"$1,000.00\"", lines[13])
    }

    @Test
    fun mailsTheTableFromTheCalculatorMenuOnceResultsShow() {
        // Mail stays disabled until a result has been computed.
        assertFalse(startCalculator().menu().findItem(R.id.mnu_mail).isEnabled)
        val calculator = computedCalculator()
        val menu = calculator.menu()
        assertTrue(menu.findItem(R.id.mnu_mail).isEnabled)

        menu.performIdentifierAction(R.id.mnu_mail, 0)

        assertMailSent(calculator)
    }

    @Test
    fun mailsTheTableFromTheTableMenu() {
        val table = openedTable()

        table.menu().performIdentifierAction(R.id.mnuEnvioMail, 0)

        assertMailSent(table)
    }

    @Test
    fun withoutMountedStorageSaysSoAndSendsNothing() {
        // This overrides the mounted state set in @Before.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        val calculator = computedCalculator()

        calculator.menu().performIdentifierAction(R.id.mnu_mail, 0)

        assertNotNull(calculator.viewWithText(calculator.getString(R.string.mail_storage_error)))
        // null means no activity was started.
        assertNull(shadowOf(calculator).nextStartedActivity)
    }

    @Test
    fun emailFromTheOlderVersionBuildsItsShareIntent() {
        // This host has no /sdcard: the CSV goes to a folder that it has.
        val csv = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Table.csv")
        // pathFile is a static field. Setting it through reflection changes where Email writes the
        // CSV for the rest of the process.
        Email::class.java.getDeclaredField("pathFile").apply { isAccessible = true }.set(null, csv.path)
        val email = Email()
        // The first four entries are the column headings and the rest are the body labels.
        email.setEntries(arrayOf("N", "I", "C", "S", "Monto:", "Interés:", "Cuota:", "Meses"))
        email.setSubject("Tabla")

        // The 0.01 passed in comes out as 12.00% in the body below.
        val intent = email.sendAmortizacionResultMail(12, 1000.0, 0.01, 88.85, 12)

        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("Tabla", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        // This body puts two values on each of its two lines, separated by tabs.
        assertEquals("Monto: $1,000.00\tInterés: 12.00%\nCuota: $88.85\tMeses 12", intent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Uri.parse("file://" + csv.path), intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(listOf("\"N\",\"I\",\"C\",\"S\"", "\"1\",\"$10.00\",\"$78.85\",\"$921.15\""), csv.readLines().take(2))
        // This totals row reads "Total:" with $66.18, where the table screen shows "Total" with
        // $66.19.
        assertEquals("\"Total:\",\"$66.18\",\"$1,000.00\"", csv.readLines().last())
    }
}
