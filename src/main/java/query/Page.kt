package query

/**
 * 分页结果
 * @param totalPage 总页数
 * @param totalCount 总条数
 * @param data 当前页数据
 */
data class Page<T>(val totalPage: Long, val totalCount: Long, val data: List<T>)
