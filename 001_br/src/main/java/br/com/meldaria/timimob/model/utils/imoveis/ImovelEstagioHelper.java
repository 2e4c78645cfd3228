/*
 * Keeps a per-property stack of stage codes as TimPilhaEstagiosImovel rows, ordered by PEIORDEM. A
 * push writes a row at the current maximum order plus one. removerEstagio either pops the top row
 * or deletes every row for a stage. The stack lives only in those rows: no state is kept in
 * memory, and each call gets a new facade from EntityFacadeW.newDWF().
 */
package br.com.meldaria.timimob.model.utils.imoveis;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import java.math.BigDecimal;

public class ImovelEstagioHelper {
	
	public static final String IMOVEL_EM_VISITA = "CA";
	public static final String IMOVEL_DISPONIVEL = "DI";
	public static final String IMOVEL_COM_PROPOSTA = "CP";
	public static final String IMOVEL_SUSPENSO_TEMP = "ST";
	public static final String IMOVEL_RESERVADO = "RE";
	public static final String MODIFICANDO_PILHA = "br.com.meldaria.timimob.model.pilha.estagio.modificando";
	
	/**
	 * The top row is the one at the highest order, found as next order minus one. Any exception,
	 * including next() on an empty result when the stack is empty, gives null.
	 */
	private static ItemPilha obterUltimoItem(BigDecimal imovel) throws Exception {
		
		try {
			FinderWrapper finder = new FinderWrapper("TimPilhaEstagiosImovel", "this.PEIIMOVEL = ? AND this.PEIORDEM = ? ");
			finder.setFinderArguments(new Object[] { imovel, obterProximaOrdem(imovel).subtract(BigDecimal.ONE) });
			WrapperVO item = (WrapperVO) EntityFacadeW.newDWF().findByDynamicFinder(finder).iterator().next();
			return new ItemPilha(item.asBigDecimal("PEIIMOVEL"), item.asBigDecimal("PEIORDEM"), item.asString("PEIESTAGIO"));
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * The order starts at 1 on an empty stack. With rows at orders 1 and 2, the new row gets 3.
	 */
	public static void adicionarEstagio(BigDecimal imovel, String estagio) throws Exception {
		DynamicVO dynvo = EntityFacadeW.newDWF().getDefaultValueObjectInstance("TimPilhaEstagiosImovel");
		
		dynvo.setProperty("PEIIMOVEL", imovel);
		dynvo.setProperty("PEIORDEM", obterProximaOrdem(imovel));
		dynvo.setProperty("PEIESTAGIO", estagio);
		
		WrapperVO vo = EntityFacadeW.newDWF().createEntity("TimPilhaEstagiosImovel", dynvo);
		vo.persist();
		
	}
	
	/**
	 * When the property's current IMVESTAGIO equals estagioProcesso, the top row is popped and its
	 * stage returned; an empty stack returns the current stage. Otherwise every row holding
	 * estagioProcesso is deleted and the current stage is returned unchanged.
	 */
	public static String removerEstagio(BigDecimal imovel, String estagioProcesso) throws Exception { 
		WrapperVO imovelVO = EntityFacadeW.newDWF().findEntityByPrimaryKey("TimImovel", imovel);
		
		if (imovelVO.asString("IMVESTAGIO").equals(estagioProcesso)) {
			ItemPilha i = obterUltimoItem(imovel);
			
			if (i != null) {
				String estagio = i.getEstagio();
				
				i.remove();
				
				return estagio;
			} else {
				return imovelVO.asString("IMVESTAGIO");	
			}
			
		} else {
			
			FinderWrapper finder = new FinderWrapper("TimPilhaEstagiosImovel", "this.PEIIMOVEL=? AND this.PEIESTAGIO=? "
					, new Object[] {imovel, estagioProcesso});
			
			EntityFacadeW.newDWF().removeByCriteria(finder);
			
			return imovelVO.asString("IMVESTAGIO");
		}
	}
	
	public static boolean possuiEstagioPilha(BigDecimal imovel, String estagio) throws Exception {
		FinderWrapper finder = new FinderWrapper("TimPilhaEstagiosImovel", "this.PEIIMOVEL=? AND this.PEIESTAGIO=? "
				, new Object[] {imovel,estagio});
		return !EntityFacadeW.newDWF().findByDynamicFinder(finder).isEmpty();
	}
	
	public static void limparPilha(BigDecimal imovel) throws Exception {
		FinderWrapper finder = new FinderWrapper("TimPilhaEstagiosImovel", "this.PEIIMOVEL=? "
				, new Object[] { imovel});
		
		EntityFacadeW.newDWF().removeByCriteria(finder);
	}
	
	/**
	 * MAX over no rows yields null, which maps to 1. A maximum of 4 gives 5.
	 */
	private static BigDecimal obterProximaOrdem(BigDecimal imovel) throws Exception {
		BigDecimal ordem = BigDecimal.ONE;
		ResultSetVisitor rset = new ResultSetVisitor();
		new Query(EntityFacadeFactoryW.newEntityFacade(), "SELECT MAX(PEIORDEM) MAXIMO FROM TIMPEI WHERE PEIIMOVEL = ? ", imovel,rset).execute();
		ordem =  rset.getList("MAXIMO").get(0) == null? BigDecimal.ONE : ((BigDecimal) rset.getList("MAXIMO").get(0)).add(BigDecimal.ONE);
		
		return ordem;
	}

	/**
	 * True when the property has at least one stack row.
	 */
	public static boolean possuiPilha(BigDecimal imovel) throws Exception {
		FinderWrapper finder = new FinderWrapper("TimPilhaEstagiosImovel", "this.PEIIMOVEL=? "
				, new Object[] {imovel});
		return (!EntityFacadeW.newDWF().findByDynamicFinder(finder).isEmpty());
	}
	
}
