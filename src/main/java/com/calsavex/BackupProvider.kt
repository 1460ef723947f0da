package com.calsavex

import android.net.Uri

/**
 * 备份提供者接口
 * 实现此接口即可接入备份管理系统
 */
interface BackupProvider {

    /** 唯一标识 */
    fun getProviderKey(): String

    /** 检查是否可用 */
    fun isAvailable(): Boolean

    /**
     * 导出数据到目标位置
     * @param outUri 目标 URI
     * @return 导出结果
     */
    fun export(outUri: Uri): BundleResult

    /**
     * 从指定来源导入
     * @param uri 来源文件 URI
     * @return 导入结果
     */
    fun import_(uri: Uri): BundleResult
}

/** 导出/导入结果：是否成功 + 说明 */
data class BundleResult(val success: Boolean, val note: String)
