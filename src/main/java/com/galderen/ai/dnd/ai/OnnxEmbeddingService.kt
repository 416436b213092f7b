/*
 * Turns text into a 384-float sentence vector with an ONNX model, and compares such vectors.
 * initialize() must run first: it gets the model file, which is copied from assets into app
 * storage on first use, opens an ONNX Runtime session and sets isModelLoaded. generateEmbedding()
 * then hashes words into token IDs, runs the session and mean-pools and L2-normalises its first
 * output. The session and environment are shared state; release() closes both, and initialize()
 * must run again before further embeddings.
 */
package com.galderen.ai.dnd.ai

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.FloatBuffer
import java.nio.LongBuffer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ONNX Runtime 向量服务
 */
@Singleton
class OnnxEmbeddingService @Inject constructor(
    private val context: Context
) {
    /**
     * Both stay null until initialize() succeeds and go back to null after release();
     * generateEmbedding() returns null while either is null.
     */
    private var ortSession: OrtSession? = null
    private var ortEnvironment: OrtEnvironment? = null

    /**
     * Turns true only when a session is created; failures and release() leave it false.
     */
    var isModelLoaded: Boolean = false
        private set

    companion object {
        private const val TAG = "OnnxEmbeddingService"
        private const val MODEL_FILE_NAME = "minilm-l6-v2-quantized.onnx"
        /**
         * Counts the two boundary IDs, so at most 254 words from the text reach the model.
         */
        private const val MAX_SEQUENCE_LENGTH = 256
        private const val VECTOR_DIMENSION = 384
        private const val BATCH_SIZE = 1
    }

    /**
     * Returns false without throwing if the model file is missing, session creation fails or any
     * exception occurs.
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始初始化 ONNX Runtime...")
            ortEnvironment = OrtEnvironment.getEnvironment()
            Log.d(TAG, "ONNX Runtime 环境创建成功")

            val modelFile = getModelFile()

            // getModelFile() returns null when the asset cannot be copied, which lands on the
            // fallback branch here.
            if (modelFile != null && modelFile.exists()) {
                val sessionOptions = OrtSession.SessionOptions().apply {
                    setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                    setIntraOpNumThreads(2)
                    addCPU(true)
                }

                ortSession = ortEnvironment?.createSession(modelFile.absolutePath, sessionOptions)

                if (ortSession != null) {
                    val inputInfo = ortSession!!.inputInfo
                    val outputInfo = ortSession!!.outputInfo

                    Log.d(TAG, "模型输入: ${inputInfo.keys}")
                    Log.d(TAG, "模型输出: ${outputInfo.keys}")

                    isModelLoaded = true
                    Log.d(TAG, "ONNX 模型加载成功: ${modelFile.name}")
                    return@withContext true
                } else {
                    Log.e(TAG, "创建 ONNX Session 失败")
                    return@withContext false
                }
            } else {
                Log.w(TAG, "模型文件不存在，使用简化方案")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化 ONNX Runtime 失败", e)
            isModelLoaded = false
            return@withContext false
        }
    }

    /**
     * Returns null instead of throwing, both before initialize() and when inference fails.
     */
    suspend fun generateEmbedding(text: String): FloatArray? = withContext(Dispatchers.IO) {
        if (!isModelLoaded || ortSession == null || ortEnvironment == null) {
            Log.w(TAG, "模型未加载，无法生成嵌入")
            return@withContext null
        }

        try {
            val tokenIds = tokenize(text)

            // All inputs share shape [1, n]. Every mask entry is 1 because no padding is added.
            val inputShape = longArrayOf(BATCH_SIZE.toLong(), tokenIds.size.toLong())

            val inputBuffer = LongBuffer.allocate(tokenIds.size)
            tokenIds.forEach { inputBuffer.put(it) }
            // Rewinding resets the position to 0 so createTensor reads all the IDs just written.
            inputBuffer.rewind()

            val inputIdsTensor = OnnxTensor.createTensor(ortEnvironment!!, inputBuffer, inputShape)

            val attentionMask = LongArray(tokenIds.size) { 1L }

            val maskBuffer = LongBuffer.allocate(attentionMask.size)
            attentionMask.forEach { maskBuffer.put(it) }
            maskBuffer.rewind()

            val attentionMaskTensor = OnnxTensor.createTensor(ortEnvironment!!, maskBuffer, inputShape)

            // BERT 类模型（如 all-MiniLM-L6-v2）还需要 token_type_ids：单句输入全为 0
            val tokenTypeIdsTensor = if (ortSession!!.inputNames.contains("token_type_ids")) {
                // A zero-filled array of the same length gives the all-zero token types for a
                // single sentence.
                OnnxTensor.createTensor(ortEnvironment!!, LongBuffer.wrap(LongArray(tokenIds.size)), inputShape)
            } else null

            // The map keys must match the model's input names exactly, so "token_type_ids" is only
            // added when the session declares it.
            val inputs = mapOf(
                "input_ids" to inputIdsTensor,
                "attention_mask" to attentionMaskTensor
            ) + (tokenTypeIdsTensor?.let { mapOf("token_type_ids" to it) } ?: emptyMap())

            val output = ortSession!!.run(inputs)
            // Takes the first output as per-token hidden states, which processOutput pools using
            // the token count.
            val outputTensor = output[0] as OnnxTensor

            val embedding = processOutput(outputTensor.floatBuffer, tokenIds.size)

            inputIdsTensor.close()
            attentionMaskTensor.close()
            tokenTypeIdsTensor?.close()
            output.close()

            return@withContext embedding

        } catch (e: Exception) {
            Log.e(TAG, "生成嵌入向量失败", e)
            return@withContext null
        }
    }

    /**
     * Runs the texts one after another, so the result has the same size and order as the input,
     * with null where a text failed.
     */
    suspend fun generateEmbeddings(texts: List<String>): List<FloatArray?> = withContext(Dispatchers.IO) {
        return@withContext texts.map { text ->
            generateEmbedding(text)
        }
    }

    /**
     * Loops over a's length, so b must be at least as long. Vectors from generateEmbedding already
     * have unit length, so for them the result equals the plain dot product.
     */
    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        var dotProduct = 0.0
        var normA = 0.0
        var normB = 0.0

        for (i in a.indices) {
            dotProduct += a[i] * b[i]
            normA += a[i] * a[i]
            normB += b[i] * b[i]
        }

        // If either vector is all zeros its norm is 0, and it returns 0 rather than dividing by
        // zero.
        if (!(normA > 0.0 && normB > 0.0)) return 0f
        return (dotProduct / (Math.sqrt(normA) * Math.sqrt(normB))).toFloat()
    }

    fun release() {
        try {
            ortSession?.close()
            ortSession = null
            ortEnvironment?.close()
            ortEnvironment = null
            isModelLoaded = false
            Log.d(TAG, "ONNX Runtime 资源已释放")
        } catch (e: Exception) {
            Log.e(TAG, "释放 ONNX 资源失败", e)
        }
    }

    /**
     * Reuses a non-empty copy in filesDir/onnx_models and copies from assets only when that file
     * is missing or empty.
     */
    private fun getModelFile(): File? {
        val modelDir = File(context.filesDir, "onnx_models")
        if (!modelDir.exists()) {
            modelDir.mkdirs()
        }

        val modelFile = File(modelDir, MODEL_FILE_NAME)
        if (modelFile.exists() && modelFile.length() > 0) {
            return modelFile
        }

        try {
            context.assets.open("onnx_models/$MODEL_FILE_NAME").use { input ->
                FileOutputStream(modelFile).use { output ->
                    input.copyTo(output)
                }
            }
            Log.d(TAG, "模型文件从 assets 复制成功")
            return modelFile
        } catch (e: Exception) {
            Log.w(TAG, "无法从 assets 加载模型: ${e.message}")
        }

        return null
    }

    // 简化分词：按词的哈希值映射为词表 ID，首尾加入 101 / 102
    private fun tokenize(text: String): LongArray {
        // The result is never empty: even blank text gives just the two boundary IDs, so
        // processOutput never divides by zero.
        val tokens = mutableListOf<Long>()

        tokens.add(101L)

        // Example: "Hello, World!" becomes "hello world", then the words "hello" and "world". CJK
        // characters with no spaces between them stay one word.
        val processedText = text.lowercase()
            .replace(Regex("[^\u4e00-\u9fa5a-z0-9\\s]"), " ")
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(MAX_SEQUENCE_LENGTH - 2)

        // ID 须落在模型词表内（MiniLM 词表大小 30522）
        processedText.forEach { word ->
            val tokenId = Math.abs(word.hashCode().toLong()) % 29_000 + 1000
            // hashCode is widened to Long before abs, so the value is never negative and every ID
            // falls between 1000 and 29999. Different words can share an ID.
            tokens.add(tokenId)
        }

        tokens.add(102L)

        return tokens.toLongArray()
    }

    // 对各 token 输出做平均池化，再做 L2 归一化
    private fun processOutput(outputBuffer: FloatBuffer, tokenCount: Int): FloatArray {
        val embedding = FloatArray(VECTOR_DIMENSION)
        // Example: 5 tokens with a remaining buffer of 1920 floats give hiddenSize 384. If
        // hiddenSize is below 384, the upper dimensions stay 0.
        val hiddenSize = outputBuffer.remaining() / tokenCount

        for (i in 0 until tokenCount) {
            for (j in 0 until VECTOR_DIMENSION) {
                if (j < hiddenSize) {
                    embedding[j] += outputBuffer.get(i * hiddenSize + j)
                }
            }
        }

        // Dividing the summed per-token values by tokenCount gives the mean over all tokens. Every
        // mask entry is 1, so no token is left out.
        for (j in 0 until VECTOR_DIMENSION) {
            embedding[j] /= tokenCount.toFloat()
        }

        var norm = 0.0
        for (j in 0 until VECTOR_DIMENSION) {
            norm += embedding[j] * embedding[j]
        }
        norm = Math.sqrt(norm)

        // Dividing by the norm gives the vector length 1. An all-zero vector is returned
        // unchanged.
        if (norm > 0) {
            for (j in 0 until VECTOR_DIMENSION) {
                embedding[j] /= norm.toFloat()
            }
        }

        return embedding
    }
}
