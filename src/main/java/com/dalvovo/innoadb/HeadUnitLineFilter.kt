package com.dalvovo.innoadb

/**
 * Predicado para as linhas da leitura da head unit.
 * Retorna true para linhas que começam com `VIN=`, que contêm `ANDROID_ID=`
 * ou que começam com `echo `.
 */
object HeadUnitLineFilter : (String) -> Boolean {
    /**
     * ANDROID_ID= may appear anywhere in the line; matching is case-sensitive, empty lines fail.
     */
    override fun invoke(line: String): Boolean =
        line.startsWith("VIN=") ||
            line.contains("ANDROID_ID=") ||
            line.startsWith("echo ")
}
