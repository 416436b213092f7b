package com.galderen.ai.data.repository

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * VRM 3D模型文件：私有目录保存用户导入的模型，缓存目录供 Unity 加载
 */
@Singleton
class VrmFileRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        fun getVrmPrivateDir(context: Context): File =
            File(context.filesDir, "vrm_models").apply { mkdirs() }

        fun getVrmCacheDir(context: Context): File =
            File(context.cacheDir, "vrm_cache").apply { mkdirs() }
    }
}
