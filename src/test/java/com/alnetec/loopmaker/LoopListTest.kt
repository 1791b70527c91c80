/*
 * Tests the loop editor's Save, Open, Demos, Reset and Title actions, and the loop list screen, on
 * the bass loop maker. It works through the screen and helpers from LoopSteps. The name helper
 * checks the intent action and prefill of each naming screen before typing a name and pressing
 * Done. The list helpers read rows straight from the RecyclerView's children, so they see only
 * rows that are currently laid out. Files go through STORAGE_DIR or a registered content provider,
 * and their results are fed back as a chooser would return them.
 */
package com.alnetec.loopmaker

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.bass.BassLoopMaker
import com.alnetec.chord.Phone
import com.alnetec.loopmaker.activity.loop.LoopActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

/** Issue 7, jobs 5 and 7: Save, Open, Demos, Reset and Title on the editor, and the loop list. */
@RunWith(RobolectricTestRunner::class)
class LoopListTest : LoopSteps() {
    /**
     * Counts every note across all steps by summing each step's size().
     */
    private fun notes() = s.samplePattern.values.sumOf { it.size() }
    /** Taps [button], checks the name screen's action and prefill, types [name] and confirms. */
    private fun name(button: Int, action: String, prefill: String, name: String, a: Activity = s): Activity {
        click(button, a)
        val n = Phone.follow(a).also { idle() }
        assertEquals(action to prefill, n.intent.action to text(R.id.nameEt, n))
        n.findViewById<EditText>(R.id.nameEt).run { setText(name); onEditorAction(EditorInfo.IME_ACTION_DONE) }; idle()
        return n
    }
    private fun demo(pos: Int) { click(R.id.demos); s.findViewById<Spinner>(R.id.demoSpinner).setSelection(pos); idle() }
    /**
     * Saving always offers the current title, title_2, as the name.
     */
    private fun save(n: String) = back(name(R.id.save_db, "loopSave", s.title_2, n))
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.loopList)
    /**
     * Gives, for each laid-out row, the non-empty texts inside its loopInfor view, in view order.
     */
    private fun names(a: Activity) = (0 until list(a).childCount).map { Phone.texts(row(a, it, R.id.loopInfor)).filter(String::isNotEmpty) }
    private fun row(a: Activity, i: Int, id: Int) = list(a).getChildAt(i).findViewById<View>(id)
    private fun openList() = Phone.follow(s.also { click(R.id.open_db) }).also { idle() } as LoopActivity

    @Test
    fun saveOpenDemosResetAndTitle() {
        start(BassLoopMaker::class.java)
        demo(0)
        val sp = s.findViewById<Spinner>(R.id.demoSpinner)
        assertEquals(listOf("-----", "Root and fifth", "Walking up"), (0 until sp.count).map { sp.getItemAtPosition(it) })
        demo(2)
        assertEquals("Walking up is opened.", toast())
        // The "Walking up" demo has four notes, sets the title, and shows 8 in the division view.
        assertEquals(listOf(4, "Walking up", "8"), listOf(notes(), text(R.id.titleTv), text(R.id.divView)))
        // Save asks a name; a new one is stored, an existing one asks to overwrite
        save("Groove")
        assertEquals("Groove is Saved.", toast()); assertEquals("Groove", text(R.id.titleTv))
        demo(1)
        val n = name(R.id.save_db, "loopSave", "Root and fifth", "Groove")
        // Saving under an existing name keeps the naming screen open until the overwrite question
        // is answered.
        assertFalse(n.isFinishing)
        answer(); back(n)
        assertEquals("Groove is Saved.", toast())
        // A title tap renames
        back(name(R.id.titleTv, "getTitle", "Groove", "Bassline"))
        assertEquals("Bassline", text(R.id.titleTv))
        click(R.id.refresh); answer()
        assertEquals(0 to "", notes() to text(R.id.titleTv))
        // Open lists the stored loop (overwritten: one row); a tap loads it
        val la = openList()
        // Each row lists the name first and then the loop's stored fields. Only one "Groove" row
        // exists, because the second save overwrote it.
        assertEquals(listOf(listOf("Groove", "Finger Bass", "1", "4", "100", "8", "0", "C")), names(la))
        row(la, 0, R.id.loopInfor).performClick(); idle()
        assertTrue(la.isFinishing)
        back(la)
        assertEquals(4 to "Groove", notes() to text(R.id.titleTv))
        // The loaded keys are those of "Root and fifth", the loop that overwrote "Groove".
        assertEquals(setOf(0, 7), s.samplePattern.values.map { it.keyAt(0) }.toSet())
    }

    @Test
    fun loopListListensDeletesSavesAndOpens() {
        start(BassLoopMaker::class.java)
        demo(1); save("One"); demo(2); save("Two"); demo(1); save("Three")
        var la = openList()
        assertEquals(listOf("One", "Two", "Three"), names(la).map { it[0] })
        // The list's title reads "Default" until a group is saved or opened.
        assertEquals("Default", text(R.id.titleTv, la))
        click(R.id.checkAll, la)
        assertEquals(listOf(true, true, true), (0..2).map { (row(la, it, R.id.checkBox) as CheckBox).isChecked })
        // A second tap on Check all clears every box, so single rows can be checked next.
        click(R.id.checkAll, la)
        row(la, 0, R.id.checkBox).performClick(); row(la, 2, R.id.checkBox).performClick()
        click(R.id.delete, la); answer()
        assertEquals("Deleted.", toast()); assertEquals(listOf("Two"), names(la).map { it[0] })
        // Save copies the loop database to STORAGE_DIR as <name>.plg
        back(name(R.id.save_db, "groupSave", "Default", "MyGroup", la), la)
        val plg = File(Gateway.STORAGE_DIR, "MyGroup.plg")
        assertTrue(plg.exists()); assertEquals("MyGroup.plg is saved.", toast()); assertEquals("MyGroup", text(R.id.titleTv, la))
        // Listen previews through the synth on the bass channel; a second tap stops it
        row(la, 0, R.id.listen).performClick()
        assertTrue(listen(1000).any { it.second.startsWith("noteOn 0 ") })
        // The second Listen tap on the same row must silence the preview.
        silencedBy { row(la, 0, R.id.listen).performClick(); idle() }
        click(R.id.refresh, la); answer()
        assertEquals(0, list(la).childCount); assertEquals("Default", text(R.id.titleTv, la))
        // Open replaces the loop database with the chosen file and shows its loops
        click(R.id.open_db, la)
        val pick = shadowOf(la).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        shadowOf(la).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(plg))); idle()
        assertEquals("MyGroup.plg is opened.", toast())
        // The screen started after opening carries FLAG_ACTIVITY_FORWARD_RESULT, so a loop picked
        // there is returned to the editor directly.
        assertTrue(shadowOf(la).peekNextStartedActivity().flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0) // the editor gets what is picked there
        la = Phone.follow(la).also { idle() } as LoopActivity
        assertEquals(listOf("Two"), names(la).map { it[0] }); assertEquals("MyGroup", text(R.id.titleTv, la))
        // A tap returns that loop
        row(la, 0, R.id.loopInfor).performClick(); idle()
        // The result carries the loop's name and its JSON.
        assertEquals("Two", shadowOf(la).resultIntent.getStringExtra("name"))
        assertTrue(shadowOf(la).resultIntent.getStringExtra("loop")!!.contains("\"loopName\":\"Two\""))
    }

    @Test
    fun deleteTakesRowsScrolledOffAndOpenTakesTheDocumentName() {
        start(BassLoopMaker::class.java)
        demo(1); save("One")
        // Copies the saved loop row 19 times, giving 20 rows to scroll through.
        repeat(19) { s.loopDb.execSQL("INSERT INTO `${Config.loopTable}` (`loop`) SELECT `loop` FROM `${Config.loopTable}` LIMIT 1;") }
        val la = openList()
        // Reads the `_id` of every row in the loop table, in query order.
        fun ids() = la.loopDb.rawQuery("SELECT `_id` FROM `${Config.loopTable}`;", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        val all = ids()
        // The first row is checked and scrolled off the screen, then the last row is checked
        row(la, 0, R.id.checkBox).performClick()
        list(la).scrollToPosition(19); idle()
        // After scrolling to the end, fewer than 20 rows are laid out, so row 0's view is no
        // longer on screen.
        assertTrue(list(la).childCount < 20)
        row(la, list(la).childCount - 1, R.id.checkBox).performClick()
        click(R.id.delete, la); answer()
        // Both checked rows are deleted, including the one scrolled off screen.
        assertEquals(all - all.first() - all.last(), ids())
        // Check all takes the rows off the screen too
        la.findViewById<CheckBox>(R.id.checkAll).performClick()
        click(R.id.delete, la); answer()
        assertEquals(emptyList<String>(), ids())
        // A chooser's content URI names a document by id; its display name holds the extension
        ShadowContentResolver.registerProviderInternal("docs", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("MyGroup.plg")) }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // The document URI ends in a bare id, so its display name can only come from the provider.
        val doc = Uri.parse("content://docs/document/42")
        // Serves the loop database's current bytes as the document's content.
        shadowOf(la.contentResolver).registerInputStream(doc, la.getDatabasePath(Config.dbLoop).readBytes().inputStream())
        click(R.id.open_db, la)
        shadowOf(la).receiveResult(shadowOf(la).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(doc)); idle()
        assertEquals("MyGroup.plg is opened.", toast())
    }
}
