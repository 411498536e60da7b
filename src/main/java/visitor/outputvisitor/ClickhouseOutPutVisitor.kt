/*
 * ClickHouse dialect; only identifier quoting differs from the base visitor, which here uses
 * backticks.
 */
package visitor.outputvisitor

/**
 * ClickHouse 方言: 反引号标识符
 */
class ClickhouseOutPutVisitor : SqlOutPutVisitor() {
    override val quoteLeft = "`"
    override val quoteRight = "`"
}
