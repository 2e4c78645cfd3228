// Stand-in for the ERP host's finder (not the real product): an entity, a where clause with '?' parameters (fields
// may be prefixed with "this."), an order and a result limit, or a page of the results.
package br.com.meldaria.jape.util;

public class FinderWrapper {

	/** A page of the results (pages count from 0); after the find, hasMore() says whether more rows follow it. */
	public static class Pagination {
		private int firstResult;
		private int pageSize;
		private int page;
		private boolean hasMore;

		public int getFirstResult() {
			return firstResult > 0 ? firstResult : page * pageSize;
		}

		public void setPage(int page) {
			this.page = page;
		}

		public boolean hasMore() {
			return hasMore;
		}

		public void setHasMore(boolean hasMore) {
			this.hasMore = hasMore;
		}

		public void setFirstResult(int firstResult) {
			this.firstResult = firstResult;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}
	}

	private String entityName;
	private String where;
	private Object[] finderArguments;
	private String orderBy;
	private int maxResults;
	private boolean ignoreEntityCriteria;
	private Pagination pagination;

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, new Object[0]);
	}

	public FinderWrapper(String entityName, String where, Object argument) {
		this(entityName, where, new Object[] { argument });
	}

	public FinderWrapper(String entityName, String where, Object[] finderArguments) {
		this.entityName = entityName;
		this.where = where;
		this.finderArguments = finderArguments;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Object[] getFinderArguments() {
		return finderArguments;
	}

	public void setFinderArguments(Object[] finderArguments) {
		this.finderArguments = finderArguments;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setLimitedResultSize(int size) {
		this.maxResults = size;
	}

	public boolean isIgnoreEntityCriteria() {
		return ignoreEntityCriteria;
	}

	public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
		this.ignoreEntityCriteria = ignoreEntityCriteria;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}
}
