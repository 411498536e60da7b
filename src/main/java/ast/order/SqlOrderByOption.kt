/*
 * Sort direction for ORDER BY; turn flips ASC to DESC and DESC back to ASC.
 */
package ast.order

/**
 * Order By 排序模式
 */
enum class SqlOrderByOption(val order : String) {
    ASC("ASC"),
    DESC("DESC");

    fun turn() : SqlOrderByOption {
        return if (this == ASC) DESC else ASC
    }
}
