package com.calsavex

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules a backup import rests on: what it refuses, which note wins, when the plan carries over. */
@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val notes = NoteRepository(ctx)
    private val account = AccountManager(ctx)

    private fun export() = File(JSONObject(BackupBundle.export(ctx, notes, account)).getString("file"))
    private fun import(f: File) = JSONObject(BackupBundle.import_(ctx, notes, account, f.path))

    /** A copy of the bundle [f] with entry [name]'s text edited, or [extra] added. */
    private fun edited(f: File, name: String, extra: String? = null, edit: (String) -> String = { it }): File {
        val out = File(f.parentFile, "edited.nkd")
        ZipInputStream(f.inputStream()).use { zin ->
            ZipOutputStream(out.outputStream()).use { zout ->
                generateSequence { zin.nextEntry }.forEach { e ->
                    val bytes = zin.readBytes()
                    zout.putNextEntry(ZipEntry(e.name))
                    zout.write(if (e.name == name) edit(String(bytes)).toByteArray() else bytes)
                }
                if (extra != null) zout.putNextEntry(ZipEntry(extra))
            }
        }
        return out
    }

    @Test
    fun tamperedForeignAndEscapingBundlesAreRefused() {
        notes.insert("原文", "text", null, null, 0, "ring")
        val f = export()
        assertEquals("文件哈希不符（可能损坏或被篡改）：notes.json",
            import(edited(f, "notes.json") { it.replace("原文", "改文") }).getString("reason"))
        assertEquals("备份包标识不符",
            import(edited(f, "manifest.json") { it.replace("calsavex-local-export", "other") }).getString("reason"))
        assertEquals("包内路径越界：../outside.txt", import(edited(f, "", extra = "../outside.txt")).getString("reason"))
        assertEquals("文件不是合法备份包（魔数不符）",
            import(File(ctx.cacheDir, "plain.nkd").apply { writeText("hello") }).getString("reason"))
    }

    @Test
    fun theNewerNoteWinsAndAnOlderBackupLeavesAConflictCopy() {
        val id = notes.insert("v2", "text", null, null, 0, "ring")
        val created = notes.get(id)!!.createdAt
        val backup = export()
        notes.delete(id)
        notes.purge(id)
        notes.insertPreserved(id, created, 1L, "active", "v1", "text")
        assertEquals(1, import(backup).getInt("updated"))
        assertEquals("v2", notes.get(id)!!.content)

        Thread.sleep(5)
        notes.update(id, "v3", "text", null, null, 0, "ring")
        assertEquals(1, import(backup).getInt("conflicts"))
        assertEquals("v3", notes.get(id)!!.content)
        assertEquals(listOf("[冲突副本] v2", "v3"), notes.list(10, 0).map { it.content }.sorted())
    }

    @Test
    fun aNoteFromAnotherDeviceUnderTheSameIdIsAddedBesideTheLocalOne() {
        val id = notes.insert("别处的便签", "text", null, null, 0, "ring")
        val backup = export()
        notes.delete(id)
        notes.purge(id)
        notes.insertPreserved(id, 1000L, 1L, "active", "本机的便签", "text")
        val r = import(backup)
        assertEquals(listOf(1, 0), listOf(r.getInt("added"), r.getInt("updated")))
        assertEquals("本机的便签", notes.get(id)!!.content)
        assertEquals(listOf("别处的便签", "本机的便签"), notes.list(10, 0).map { it.content }.sorted())
    }

    @Test
    fun reimportingAnUnchangedExportOfMediaNotesAddsNothing() {
        File(ctx.filesDir, "media").mkdirs()
        listOf("pic1.jpg", "a.jpg").forEach { File(ctx.filesDir, "media/$it").writeText(it) }
        val media = "content://com.calsavex.fileprovider/media"
        notes.insert("带图的便签", "image", "$media/pic1.jpg", null, 0, "ring")
        notes.insert("图集", "text", null, """[{"uri":"$media/a.jpg","kind":"image"}]""", 0, "ring")
        val id = notes.insert("原文", "text", null, null, 0, "ring")
        val backup = export()
        Thread.sleep(5)
        notes.update(id, "改文", "text", null, null, 0, "ring")
        val r = import(backup)
        assertEquals(listOf(0, 0, 1), listOf(r.getInt("added"), r.getInt("updated"), r.getInt("conflicts")))
        assertEquals(listOf("[冲突副本] 原文", "图集", "带图的便签", "改文"), notes.list(10, 0).map { it.content }.sorted())
    }

    @Test
    fun theBackupsPlanIsTakenOnlyWhenItRunsLater() {
        val later = System.currentTimeMillis() + 30 * ReminderScheduler.DAY_MS
        EntitlementPrefs.adopt(ctx, "vip", later, 0)
        val backup = export()
        ctx.getSharedPreferences("calsavex_entitlement", 0).edit().clear().commit()
        assertEquals("权益接续到期 $later", import(backup).getString("detail"))
        assertEquals(EntitlementPrefs.Snapshot("vip", later), EntitlementPrefs.snapshot(ctx))

        EntitlementPrefs.adopt(ctx, "vip", later + ReminderScheduler.DAY_MS, 0)
        assertEquals("权益未早于本机，保留本机", import(backup).getString("detail"))
        assertEquals(later + ReminderScheduler.DAY_MS, EntitlementPrefs.snapshot(ctx).expireAt)
    }
}
