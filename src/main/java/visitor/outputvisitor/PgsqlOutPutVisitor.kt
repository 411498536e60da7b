package visitor.outputvisitor

/**
 * PostgreSQL 方言，即标准输出
 */
class PgsqlOutPutVisitor : SqlOutPutVisitor()
