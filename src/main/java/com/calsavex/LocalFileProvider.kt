/*
 * Registers the local backup provider under key local, always available; its export and import do
 * no work and return success with a note naming BackupBundle.
 */
package com.calsavex

import android.net.Uri

/**
 * 本机 .nkd 备份 Provider。实际打包与导入由 BackupBundle 执行，本类只返回成功结果。
 */
class LocalFileProvider : BackupProvider {
    override fun getProviderKey(): String = "local"
    override fun isAvailable(): Boolean = true
    override fun export(outUri: Uri): BundleResult =
        BundleResult(success = true, note = "本机 .nkd 打包由 BackupBundle 执行")
    override fun import_(uri: Uri): BundleResult =
        BundleResult(success = true, note = "本机 .nkd 导入由 BackupBundle 执行")
}
