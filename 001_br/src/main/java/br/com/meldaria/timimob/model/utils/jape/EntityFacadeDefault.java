/*
 * Extends the jape EntityFacade so that query and delete text goes through MacroTranslator before
 * the base class runs it. For the finder-based calls, both the where and the order-by clauses are
 * rewritten in place on the FinderWrapper, so the caller's finder keeps the translated text
 * afterwards. The plain filter overload translates only the string it passes on. The provider name
 * goes straight to the base constructor.
 */
package br.com.meldaria.timimob.model.utils.jape;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;

import java.util.Collection;

public class EntityFacadeDefault extends EntityFacade {
	
	public EntityFacadeDefault(String provider) {
		super(provider);
	}

	@Override
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		// The clauses are replaced on the finder before super is called, because the base method
		// receives the same finder object.
		finder.setWhere(MacroTranslator.translate(finder.getWhere()));
		finder.setOrderBy(MacroTranslator.translate(finder.getOrderBy()));
		return super.removeByCriteria(finder);
	}
	
	@Override
	public Collection findByDynamicFilter(String entityName, String filter) throws Exception {
		// Only the filter text is translated; the entity name passes through unchanged.
		return super.findByDynamicFilter(entityName, MacroTranslator.translate(filter));
	}
	
	@Override
	public Collection findByDynamicFinder(String entityName, FinderWrapper finder) throws Exception {
		finder.setWhere(MacroTranslator.translate(finder.getWhere()));
		finder.setOrderBy(MacroTranslator.translate(finder.getOrderBy()));
		return super.findByDynamicFinder(entityName, finder);
	}
	
	@Override
	public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
		finder.setWhere(MacroTranslator.translate(finder.getWhere()));
		finder.setOrderBy(MacroTranslator.translate(finder.getOrderBy()));
		return super.findByDynamicFinder(finder);
	}
	
	/**
	 * The VO variants apply the same two translations; the wrapperInterface argument below is
	 * forwarded untouched.
	 */
	@Override
	public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		finder.setWhere(MacroTranslator.translate(finder.getWhere()));
		finder.setOrderBy(MacroTranslator.translate(finder.getOrderBy()));
		return super.findByDynamicFinderAsVO(finder);
	}
	
	@Override
	public Collection findByDynamicFinderAsVO(FinderWrapper finder, Class wrapperInterface) throws Exception {
		finder.setWhere(MacroTranslator.translate(finder.getWhere()));
		finder.setOrderBy(MacroTranslator.translate(finder.getOrderBy()));
		return super.findByDynamicFinderAsVO(finder, wrapperInterface);
	}
	
}
