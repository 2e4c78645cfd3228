/*
 * Persists a tree of indice elements, with the element and attribute names the importer produces,
 * as CotacaoMoeda rows. processa walks the rows once: rows without exists="true" are inserted, and
 * rows marked as existing are updated only when the root's salvarduplicados attribute is true,
 * otherwise skipped.
 */
package br.com.meldaria.timimob.model.indices;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.jdom.Element;

public class IndicePersistenciaHelper {

	private final static String CODMOEDA = "CODMOEDA";
	private final static String DTMOV = "DTMOV";
	private final static String COTACAO = "COTACAO";
	private final static String INDICE2 = "INDICE2";
	private final static String INDICEDESC = "INDICEDESC";
	private final static String EXISTS = "exists";
	private final static String SALVAR_DUPLICADOS = "salvarduplicados";

	private Element params;
	private EntityFacade facade;
	/**
	 * Overwritten by each insert or update call.
	 */
	private DynamicVO indiceDyn = null;
	private FinderWrapper finder = null;

	public IndicePersistenciaHelper(Element params) {
		this.params = params;
		this.facade = EntityFacadeFactoryW.newEntityFacade();
	}

	public void processa() throws Exception {
		Element indices = this.params.getChild("indices");
		// Any value other than "true" (case ignored), including a missing attribute, gives false,
		// so existing rows are then left untouched.
		boolean salvarDuplicados = new Boolean(indices.getAttributeValue(SALVAR_DUPLICADOS));

		for (Element indice : (List<Element>) indices.getChildren()) {
			if ("true".equals(indice.getAttributeValue(EXISTS))) {//$NON-NLS-1$
				if (salvarDuplicados) {
					this.update(indice);
				}
			} else {
				this.insert(indice);
			}
		}
	}

	/**
	 * An absent INDICE2 or INDICEDESC child is stored as null; the DTMOV text is converted by
	 * TimeUtils.buildTimestamp.
	 */
	private void insert(Element indice) throws Exception {
		String temp = null;
		indiceDyn = (DynamicVO) facade.getDefaultValueObjectInstance("CotacaoMoeda");
		indiceDyn.setProperty(CODMOEDA, new BigDecimal(indice.getChildTextTrim(CODMOEDA)));
		indiceDyn.setProperty(DTMOV, TimeUtils.buildTimestamp(indice.getChildTextTrim(DTMOV)));
		indiceDyn.setProperty(COTACAO, new BigDecimal(indice.getChildTextTrim(COTACAO)));
		temp = indice.getChildTextTrim(INDICE2);
		indiceDyn.setProperty(INDICE2, temp == null ? null : new BigDecimal(temp));
		temp = indice.getChildTextTrim(INDICEDESC);
		indiceDyn.setProperty(INDICEDESC, temp == null ? null : new BigDecimal(temp));
		facade.createEntity("CotacaoMoeda", (EntityVO) indiceDyn);
	}

	/**
	 * Looks up by currency and exact DTMOV timestamp, unlike the importer's day-only duplicate
	 * query, and rewrites COTACAO, INDICE2 and INDICEDESC only when exactly one row matches; zero
	 * or several matches change nothing and raise no error.
	 */
	private void update(Element indice) throws Exception {
		String temp = null;
		String where = " this.CODMOEDA = ? AND this.DTMOV = ? ";

		BigDecimal codMoeda = new BigDecimal(indice.getChildTextTrim(CODMOEDA));
		Timestamp dtMov = TimeUtils.buildTimestamp(indice.getChildTextTrim(DTMOV));

		DynamicVO vo;
		finder = new FinderWrapper("CotacaoMoeda", where, new Object[] { codMoeda, dtMov });
		@SuppressWarnings("unchecked")
		List<PersistentLocalEntity> indicesVo = (List<PersistentLocalEntity>) facade.findByDynamicFinder(finder);

		if (indicesVo.size() == 1) {
			vo = (DynamicVO) indicesVo.get(0).getValueObject();

			vo.setProperty(COTACAO, new BigDecimal(indice.getChildTextTrim(COTACAO)));

			temp = indice.getChildTextTrim(INDICE2);
			vo.setProperty(INDICE2, temp == null ? null : new BigDecimal(temp));

			temp = indice.getChildTextTrim(INDICEDESC);
			vo.setProperty(INDICEDESC, temp == null ? null : new BigDecimal(temp));

			// The changed values are handed back to the entity through setValueObject.
			indicesVo.get(0).setValueObject((EntityVO) vo);
		}

	}
}
