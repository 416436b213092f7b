/*
 * Finds LaTeX math in text and wraps bare commands in single dollar signs. DELIMITED_MATH finds
 * spans already inside $$...$$, $...$, \[...\] or \(...\), and RAW_LATEX_PATTERNS lists the
 * command shapes to wrap. containsMath is a yes/no test over both, while preProcess applies the
 * patterns in list order, each pass working on the previous pass's output.
 */
package com.galderen.ai.util

/**
 * LaTeX 数学公式预处理器。
 * 检测文本中的 LaTeX 命令，自动包裹 $...$ 分隔符。
 */
object LatexParser {

    /** 已有的定界符模式 — 这些区域不需要再次包裹 */
    private val DELIMITED_MATH = Regex(
        """(\$\$[\s\S]*?\$\$|\$[^\$]+\$|\\\[[\s\S]*?\\\]|\\\([\s\S]*?\\\))"""
    )

    /** 常见 LaTeX 命令模式 — 匹配到这些的未定界字段需要包裹 $ */
    private val RAW_LATEX_PATTERNS = listOf(
        // 分式
        Regex("""\\frac\{[^}]+\}\{[^}]+\}"""),
        // 根号
        Regex("""\\sqrt(\[[^]]+\])?\{[^}]+\}"""),
        // 求和/乘积/积分（带上下标）
        Regex("""\\sum_\{[^}]*\}\^?\{[^}]*\}?"""),
        Regex("""\\int_\{[^}]*\}\^?\{[^}]*\}?"""),
        Regex("""\\prod_\{[^}]*\}\^?\{[^}]*\}?"""),
        Regex("""\\oint_\{[^}]*\}\^?\{[^}]*\}?"""),
        // 极限
        Regex("""\\lim_\{[^}]+\}"""),
        // 组合数
        Regex("""\\binom\{[^}]+\}\{[^}]+\}"""),
        // 矩阵环境
        Regex("""\\begin\{[^}]+\}[\s\S]*?\\end\{[^}]+\}"""),
        // 常用符号（单独出现也可能需要渲染）
        Regex("""\\cdot|\\times|\\div|\\pm|\\mp|\\ast|\\star|\\odot|\\oplus|\\otimes"""),
        // 关系符号
        Regex("""\\leq|\\geq|\\neq|\\approx|\\equiv|\\sim|\\simeq|\\propto"""),
        // 箭头
        Regex("""\\Rightarrow|\\Leftrightarrow|\\Leftarrow|\\rightarrow|\\leftarrow|\\longrightarrow|\\Longrightarrow"""),
        // 逻辑/集合
        Regex("""(?:\\forall|\\exists|\\in|\\notin|\\ni|\\subset|\\supset|\\subseteq|\\supseteq)(?![A-Za-z])"""),
        // 其他符号
        Regex("""\\infty|\\partial|\\nabla|\\emptyset|\\varnothing"""),
        Regex("""\\perp|\\parallel|\\angle|\\triangle|\\square|\\circ|\\bullet|\\diamond"""),
        Regex("""\\cup|\\cap|\\setminus|\\land|\\lor|\\neg|\\mid|\\nmid"""),
        // 希腊字母
        Regex("""\\alpha|\\beta|\\gamma|\\delta|\\epsilon|\\zeta|\\eta"""),
        Regex("""\\theta|\\iota|\\kappa|\\lambda|\\mu|\\nu|\\xi"""),
        Regex("""\\pi|\\rho|\\sigma|\\tau|\\upsilon|\\phi|\\chi|\\psi|\\omega"""),
        Regex("""\\Gamma|\\Delta|\\Theta|\\Lambda|\\Xi|\\Pi|\\Sigma|\\Phi|\\Psi|\\Omega"""),
        // 文本/帽子
        Regex("""\\text\{[^}]+\}"""),
        Regex("""\\widehat\{[^}]+\}|\\widetilde\{[^}]+\}|\\overline\{[^}]+\}"""),
        Regex("""\\dot\{[^}]+\}|\\ddot\{[^}]+\}|\\vec\{[^}]+\}|\\hat\{[^}]+\}"""),
        // 三角函数
        Regex("""(?:\\sin|\\cos|\\tan|\\cot|\\sec|\\csc)(?![A-Za-z])"""),
        Regex("""\\arcsin|\\arccos|\\arctan"""),
        Regex("""\\sinh|\\cosh|\\tanh"""),
        // 对数
        Regex("""\\log|\\ln|\\lg"""),
        // 特殊函数名
        Regex("""\\det|\\dim|\\gcd|\\hom|\\ker|\\Pr"""),
        // 推导
        Regex("""\\to|\\mapsto|\\gets|\\iff"""),
        // 上下标（非定界形式）
        Regex("[^\\\\]\\^\\{[^}]+\\}"),
        Regex("[^\\\\]_\\{[^}]+\\}")
    )

    /**
     * 检测文本是否包含 LaTeX 数学内容
     */
    fun containsMath(text: String): Boolean {
        // 检查已定界的数学内容 $...$ 或 $$...$$
        if (DELIMITED_MATH.containsMatchIn(text)) return true
        // 检查原始 LaTeX 命令
        return RAW_LATEX_PATTERNS.any { it.containsMatchIn(text) }
    }

    /**
     * 预处理文本：将未定界的 LaTeX 公式自动包裹 $...$。
     * 排除已由 $...$, $$...$$, \[...\], \(...\) 包裹的区域。
     */
    fun preProcess(text: String): String {
        var result = text
        // Delimited ranges are recomputed for each pattern because earlier passes inserted dollar
        // signs. Those signs shift indices and make wrapped fragments delimited: "\sqrt{\alpha}"
        // becomes "$\sqrt{\alpha}$" in the root pass, so the Greek pass leaves \alpha alone.
        for (pattern in RAW_LATEX_PATTERNS) {
            // 收集当前文本中所有已定界区间的字符范围
            val delimited = DELIMITED_MATH.findAll(result).flatMap { it.range.toList() }.toSet()
            // Each match gains one dollar sign on each side. "x^{2}" becomes "$x^{2}$", with the x
            // included because the superscript pattern consumes the character before the caret.
            result = pattern.replace(result) { m ->
                val range = m.range
                // 如果该 LaTeX 片段与已定界区间重叠，则跳过（不重复包裹）
                if (delimited.any { it in range }) {
                    // A single shared index is enough to keep the match as it is, so a partly
                    // overlapping fragment is not wrapped either.
                    m.value
                } else {
                    "$${m.value}$"
                }
            }
        }
        return result
    }
}
