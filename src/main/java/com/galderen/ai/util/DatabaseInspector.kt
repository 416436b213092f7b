/*
 * Builds a diagnostic report on the app's SQLite database files. listAllDatabases lists their
 * names. getDatabaseInfo reads each file's size and modification time. inspectDatabase opens a
 * file through Room as AppDatabase to count dolls and messages. generateFullReport chains these
 * into one text report, grouped into shared and per-user databases. The object keeps no state
 * beyond the log tag, and each inspection builds and closes its own database instance.
 */
package com.galderen.ai.util

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.galderen.ai.data.local.database.AppDatabase
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 数据库检索器 - 用于检查和列出所有数据库文件
 */
object DatabaseInspector {
    
    private const val TAG = "DatabaseInspector"
    
    /**
     * 列出应用中所有数据库文件
     */
    fun listAllDatabases(context: Context): List<String> {
        // databaseList returns every file in the app's databases directory, including journal, WAL
        // and shm sidecar files, which is why generateFullReport filters names later.
        val databases = context.databaseList().toList()
        
        Log.d(TAG, "=== 应用所有数据库文件 ===")
        databases.forEachIndexed { index, name ->
            Log.d(TAG, "${index + 1}. $name")
        }
        Log.d(TAG, "总计: ${databases.size} 个数据库")
        
        return databases
    }
    
    /**
     * 获取数据库文件信息
     */
    fun getDatabaseInfo(context: Context, dbName: String): DatabaseInfo? {
        // Any exception while resolving or reading the file is logged and turned into null, the
        // same result as a missing file, so callers cannot tell the two apart.
        return try {
            val dbFile = context.getDatabasePath(dbName)
            if (dbFile.exists()) {
                // sizeReadable comes from formatFileSize, so a 5,000-byte file is reported as "4
                // KB".
                DatabaseInfo(
                    name = dbName,
                    size = dbFile.length(),
                    sizeReadable = formatFileSize(dbFile.length()),
                    lastModified = dbFile.lastModified()
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取数据库信息失败: $dbName", e)
            null
        }
    }
    
    /**
     * 检查指定数据库的内容
     */
    suspend fun inspectDatabase(context: Context, dbName: String): DatabaseContent? {
        // The synchronous DAO calls below run on the IO dispatcher, because Room by default
        // refuses queries on the main thread.
        return withContext(Dispatchers.IO) {
            try {
                // A fresh Room instance is built for this file name on every call, separate from
                // any instance the rest of the app may hold.
                val database = Room.databaseBuilder(
                    context,
                    AppDatabase::class.java,
                    dbName
                ).build()
                
                // The inner finally closes the database even when a DAO query throws; the outer
                // catch then logs the error and returns null.
                try {
                    val dollDao = database.dollDao()
                    val messageDao = database.messageDao()
                    
                    val dollCount = dollDao.getDollCountSync()
                    val dolls = dollDao.getAllDollsSync()
                    val messageCount = messageDao.getMessageCountSync()
                    
                    DatabaseContent(
                        databaseName = dbName,
                        dollCount = dollCount,
                        dolls = dolls.map { it.name to it.id },
                        messageCount = messageCount
                    )
                } finally {
                    database.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "检查数据库失败: $dbName", e)
                null
            }
        }
    }
    
    /**
     * 生成完整的数据库报告
     */
    suspend fun generateFullReport(context: Context): String {
        val sb = StringBuilder()
        sb.appendLine("=== 数据库完整检查报告 ===")
        sb.appendLine()
        
        // Dropping names that end in -journal, -wal or -shm leaves only main database files, so
        // each database is inspected once.
        val databases = listAllDatabases(context).filter {
            !it.endsWith("-journal") && !it.endsWith("-wal") && !it.endsWith("-shm")
        }
        
        if (databases.isEmpty()) {
            sb.appendLine("未找到任何数据库文件")
            return sb.toString()
        }
        
        // 分类显示
        val sharedDbs = databases.filter { !it.startsWith("app_database_user_") }
        // Names with the app_database_user_ prefix count as per-user databases; every other name
        // counts as shared.
        val userDbs = databases.filter { it.startsWith("app_database_user_") }
        
        // 共享数据库
        sb.appendLine("【共享数据库】 (${sharedDbs.size}个)")
        for (dbName in sharedDbs) {
            val info = getDatabaseInfo(context, dbName)
            // A file that getDatabaseInfo cannot read is left out entirely. A database that fails
            // inspection still gets its size and time lines.
            if (info != null) {
                sb.appendLine("  - $dbName")
                sb.appendLine("    大小: ${info.sizeReadable}")
                sb.appendLine("    修改时间: ${Date(info.lastModified)}")
                
                // The databases are inspected one after another, so only one is open at any
                // moment.
                val content = inspectDatabase(context, dbName)
                if (content != null) {
                    sb.appendLine("    人偶数量: ${content.dollCount}")
                    sb.appendLine("    消息数量: ${content.messageCount}")
                    if (content.dolls.isNotEmpty()) {
                        sb.appendLine("    人偶列表:")
                        content.dolls.forEach { (name, id) ->
                            sb.appendLine("      • $name (ID: $id)")
                        }
                    }
                }
                sb.appendLine()
            }
        }
        
        // 用户专属数据库
        sb.appendLine("【用户专属数据库】 (${userDbs.size}个)")
        for (dbName in userDbs) {
            val info = getDatabaseInfo(context, dbName)
            if (info != null) {
                // For example, app_database_user_42 is shown as user ID 42.
                val userId = dbName.removePrefix("app_database_user_")
                sb.appendLine("  - 用户ID: $userId")
                sb.appendLine("    大小: ${info.sizeReadable}")
                
                val content = inspectDatabase(context, dbName)
                if (content != null) {
                    sb.appendLine("    人偶数量: ${content.dollCount}")
                    sb.appendLine("    消息数量: ${content.messageCount}")
                    if (content.dolls.isNotEmpty()) {
                        sb.appendLine("    人偶列表:")
                        content.dolls.forEach { (name, id) ->
                            sb.appendLine("      • $name (ID: $id)")
                        }
                    }
                }
                sb.appendLine()
            }
        }
        
        return sb.toString()
    }
    
    /**
     * Integer division truncates the size: 1,536 bytes gives "1 KB", 1,048,575 gives "1023 KB",
     * and 3,500,000 gives "3 MB".
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            else -> "${size / (1024 * 1024)} MB"
        }
    }
}
