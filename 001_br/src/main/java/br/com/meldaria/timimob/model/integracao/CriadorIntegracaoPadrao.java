/*
 * Sets up a standard portal integration from a portal key and a display name by writing a chain of
 * linked records and returning the new process key. criarPadrao first picks per-portal resources:
 * the source, filter and layout texts, the translator class, the file name and the encoding. It
 * then finds or creates the shared module record and creates the portal and its plans. Next it
 * creates the source, filter, order, collector, optional translator and generator records. Last,
 * it creates the process record, which points at each of them by key. getListaPortais supplies the
 * label and key pairs that criarPadrao and criaPlanos accept.
 */
package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CriadorIntegracaoPadrao {

	/**
	 * Portal keys checked by both criarPadrao and criaPlanos. Each key is also stored as the
	 * generator's output folder name, so renaming one changes where files go.
	 */
	private static final String PORTAL_VIVAREAL = "PORTAL_VIVAREAL";
	private static final String PORTAL_ZAPIMOVEIS = "PORTAL_ZAPIMOVEIS";
	private static final String PORTAL_CLIQUEIMUDEI = "PORTAL_CLIQUEIMUDEI";
	private static final String PORTAL_OLX = "PORTAL_OLX";
	private static final String PORTAL_WIMOVEIS = "PORTAL_WIMOVEIS";
	private static final String PORTAL_IMOVELWEB = "PORTAL_IMOVELWEB";
	
	/**
	 * Pairs a display label with the portal key that criarPadrao expects.
	 */
	public static class Portal {
		public String label;
		public String portal;

		public Portal(String label, String portal) {
			this.label = label;
			this.portal = portal;
		}
	}
	
	/**
	 * Builds a new list on each call, in a fixed order of six entries, one for each key constant.
	 * So every key listed here is accepted by criarPadrao.
	 */
	public static List<Portal> getListaPortais() {
		List<Portal> portais = new ArrayList<>();
		portais.add(new Portal("VivaReal", PORTAL_VIVAREAL));
		portais.add(new Portal("ZAPImóveis", PORTAL_ZAPIMOVEIS));
		portais.add(new Portal("CliqueiMudei", PORTAL_CLIQUEIMUDEI));
		portais.add(new Portal("OLX", PORTAL_OLX));
		portais.add(new Portal("Wimoveis", PORTAL_WIMOVEIS));
		portais.add(new Portal("Imovelweb", PORTAL_IMOVELWEB));
		return portais;
	}

	/**
	 * Throws before creating anything if the portal key is unknown. Each later record is created
	 * in turn, so a failure partway leaves the earlier records in place as far as this method
	 * goes. Calling it twice with the same arguments creates a second full set of records, reusing
	 * only the module. Returns the NUPIN key of the new process.
	 */
	public static BigDecimal criarPadrao(String portal, String nome) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		
		// SQL
		String sqlFonteDados = null;
		// Stays null only on the error path, since every valid portal branch loads its own filter.
		String sqlFiltroDados = null;
		// The ORDER BY text is the same for every portal. It is loaded before the portal check, so
		// it is read even when the key turns out to be invalid.
		String sqlOrdemDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "OrdemPadrao.sql", "UTF-8");

		// Coletor
		String classNameColetor = ColetorFotos.class.getName();
		
		// Tradutor
		String classNameTradutor = null;		
		
		// Saida
		String classNameGerador = Controller.class.getName();
		String layoutXML = null;
		// The default output encoding. Only the CliqueiMudei and OLX branches switch it to UTF-8.
		String encodingOut = "ISO-8859-1";
		// The output folder is the raw key, for example "PORTAL_OLX", not the display name.
		String nomePasta = portal; 
		String nomeArquivo = null;
		String linguagem = "JA";
		String extensao = "XML";

		// Each branch loads its own source SQL, filter SQL and XML layout from resources next to
		// this class, and sets the output file name. ZAPImóveis and OLX share one translator, and
		// Wimoveis and Imovelweb share another.
		if (PORTAL_VIVAREAL.equals(portal)) {
			sqlFonteDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FonteDadosVivaReal.sql");
			sqlFiltroDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FiltroVivaReal.sql", "UTF-8");
			layoutXML = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "LayoutVivaReal.xml", "UTF-8");
			classNameTradutor = TradutorVivaReal.class.getName();
			nomeArquivo = "vivareal_ofertas";
		}
		else if (PORTAL_ZAPIMOVEIS.equals(portal)) {
			sqlFonteDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FonteDadosZapImoveis.sql");
			sqlFiltroDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FiltroZapImoveis.sql", "UTF-8");
			layoutXML = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "LayoutZapImoveis.xml", "UTF-8");
			classNameTradutor = TradutorZapOLX.class.getName();
			nomeArquivo = "zap_ofertas";
		}
		else if (PORTAL_CLIQUEIMUDEI.equals(portal)) {
			// No translator is set here, so classNameTradutor stays null. No translator record is
			// then created, and the process gets no NUTRA.
			sqlFonteDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FonteDadosCliqueiMudei.sql");
			sqlFiltroDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FiltroCliqueiMudei.sql", "UTF-8");
			layoutXML = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "LayoutCliqueiMudei.xml", "UTF-8");
			encodingOut = "UTF-8";
			nomeArquivo = "cliqueimudei_ofertas";
		}
		else if (PORTAL_OLX.equals(portal)) {
			sqlFonteDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FonteDadosOLX.sql");
			sqlFiltroDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FiltroOLX.sql", "UTF-8");
			layoutXML = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "LayoutOLX.xml", "UTF-8");
			classNameTradutor = TradutorZapOLX.class.getName();
			encodingOut = "UTF-8";
			nomeArquivo = "olx_ofertas";
		}
		else if (PORTAL_WIMOVEIS.equals(portal)) {
			sqlFonteDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FonteDadosWimoveis.sql");
			sqlFiltroDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FiltroWimoveis.sql", "UTF-8");
			layoutXML = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "LayoutWimoveis.xml", "UTF-8");
			classNameTradutor = TradutorWimoveisImovelweb.class.getName();
			nomeArquivo = "wi_ofertas";
		}
		else if (PORTAL_IMOVELWEB.equals(portal)) {
			sqlFonteDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FonteDadosImovelweb.sql");
			sqlFiltroDados = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "FiltroImovelweb.sql", "UTF-8");
			layoutXML = SqlUtil.loadSql(CriadorIntegracaoPadrao.class, "LayoutImovelweb.xml", "UTF-8");
			classNameTradutor = TradutorWimoveisImovelweb.class.getName();
			nomeArquivo = "iw_ofertas";
		}
		else {
			// Unknown keys, including null, end here. The error is registered with code TIM_E01300
			// and thrown.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01300", new MGEModelException("Portal inválido."));
		}
		
		// Procura o módulo do resource "CriadorIntegracaoPadrao"
		String resourceID = CriadorIntegracaoPadrao.class.getName();
		// The module is looked up by this class's fully qualified name. The first match is reused,
		// so all processes created here share one module and its CODMODULO. Only the first call
		// ever creates it.
		Collection<WrapperVO> modulosColl = dwf.findByFinder("ModuloAdicional", "RESOURCEID=?", resourceID);
		DynamicVO moduloVO = null;
		if (modulosColl.isEmpty()) {
			// Cria o módulo
			moduloVO = dwf.newVO("ModuloAdicional");
			moduloVO.setProperty("DESCRMODULO", "Módulo do Processo de Integração");
			moduloVO.setProperty("RESOURCEID", resourceID);
			moduloVO = dwf.createEntity("ModuloAdicional", moduloVO); 
		} else {
			moduloVO = (DynamicVO) modulosColl.iterator().next();
		}
		
		// APPS
		DynamicVO portalVO = dwf.newVO("TimPortalImoveis");
		DynamicVO fonteVO = dwf.newVO("TimFonteDados");
		DynamicVO filtroVO = dwf.newVO("TimFiltroDados");
		DynamicVO ordemVO = dwf.newVO("TimOrdemDados");
		DynamicVO coletorVO = dwf.newVO("TimColetorDados");
		DynamicVO geradorVO = dwf.newVO("TimGeradorDados");
		DynamicVO tradutorVO = dwf.newVO("TimTradutorDados");
		DynamicVO processoVO = dwf.newVO("TimProcessoIntegracao");
		
		portalVO.setProperty("PORDESCRICAO", nome);
		// The portal is saved first because its generated PORCODIGO is needed by criaPlanos and
		// later by the process record.
		portalVO = dwf.createEntity("TimPortalImoveis", portalVO);
		criaPlanos(portal, nome, portalVO.asBigDecimal("PORCODIGO"), dwf);
		
		fonteVO.setProperty("DESCRODA", nome);
		// SQL and layout texts are stored as character arrays.
		fonteVO.setProperty("SQLSELECT", sqlFonteDados.toCharArray());
		// Names the column that identifies the property in the source query's rows. ColetorFotos,
		// registered below as the collector, reads each row's property code through the field name
		// it is given as campoImovel.
		fonteVO.setProperty("CAMPOIMOVEL", "IMVCODIGO");
		fonteVO = dwf.createEntity("TimFonteDados", fonteVO);
		
		filtroVO.setProperty("DESCRICAO", nome);
		filtroVO.setProperty("SQLWHERE", sqlFiltroDados.toCharArray());
		filtroVO = dwf.createEntity("TimFiltroDados", filtroVO);
		
		ordemVO.setProperty("DESCRICAO", nome);
		ordemVO.setProperty("SQLORDERBY", sqlOrdemDados.toCharArray());
		ordemVO = dwf.createEntity("TimOrdemDados", ordemVO);
		
		coletorVO.setProperty("DESCRICAO", nome);
		// The collector, translator and generator records each refer to the shared module through
		// CODMODULO and name the class to run in CLASSNAME.
		coletorVO.setProperty("CODMODULO", moduloVO.getProperty("CODMODULO"));
		coletorVO.setProperty("CLASSNAME", classNameColetor);
		coletorVO = dwf.createEntity("TimColetorDados", coletorVO);

		// Same test as the later NUTRA assignment, so the process only points at a translator
		// record that was actually created.
		if (classNameTradutor != null) {
			tradutorVO.setProperty("DESCRICAO", nome);
			tradutorVO.setProperty("CODMODULO", moduloVO.getProperty("CODMODULO"));
			tradutorVO.setProperty("CLASSNAME", classNameTradutor);
			tradutorVO = dwf.createEntity("TimTradutorDados", tradutorVO);
		}
		
		geradorVO.setProperty("DESCRICAO", nome);
		// Language "JA" and output type "XML" are the same for every portal.
		geradorVO.setProperty("TIPOLINGUA", linguagem);
		geradorVO.setProperty("CODMODULO", moduloVO.getProperty("CODMODULO"));
		geradorVO.setProperty("CLASSNAME", classNameGerador);
		// Output settings for one portal, taken from the branch above. For example, Wimoveis gives
		// folder "PORTAL_WIMOVEIS", file "wi_ofertas", encoding ISO-8859-1 and type XML.
		geradorVO.setProperty("LAYOUTXML", layoutXML.toCharArray());
		geradorVO.setProperty("DIRNAME", nomePasta);
		geradorVO.setProperty("FILENAME", nomeArquivo);
		geradorVO.setProperty("ENCODING", encodingOut);
		geradorVO.setProperty("OUTPUTTYPE", extensao);
		geradorVO = dwf.createEntity("TimGeradorDados", geradorVO);
		
		processoVO.setProperty("DESCRICAO", nome);
		// The keys are read from the value objects returned by createEntity, since those carry the
		// generated keys. The objects built before saving do not.
		processoVO.setProperty("NUPOR", portalVO.getProperty("PORCODIGO"));
		processoVO.setProperty("NUODA", fonteVO.getProperty("NUODA"));
		processoVO.setProperty("NUFID", filtroVO.getProperty("NUFID"));
		processoVO.setProperty("NUORD", ordemVO.getProperty("NUORD"));
		processoVO.setProperty("NUCOL", coletorVO.getProperty("NUCOL"));
		if (classNameTradutor != null) {
			processoVO.setProperty("NUTRA", tradutorVO.getProperty("NUTRA"));
		}
		processoVO.setProperty("NURND", geradorVO.getProperty("NURND"));
		processoVO = dwf.createEntity("TimProcessoIntegracao", processoVO);
		
		return processoVO.asBigDecimal("NUPIN");
	}
	
	/**
	 * Creates the portal's ad plans, each with a contracted quantity of zero. TPLSIGLA codes
	 * differ by portal. For example, nome "Viva" on VivaReal gives "Viva (Anúncio Padrão)" with
	 * "false" and "Viva (Anúncio Destaque)" with "true". ZAPImóveis uses "1" to "3", and Wimoveis
	 * and Imovelweb use "Simples", "Destaque" and "Home".
	 */
	private static void criaPlanos(String portal, String nome, BigDecimal codPortal, EntityFacadeW dwf) throws Exception {
		if (PORTAL_VIVAREAL.equals(portal)) {
			DynamicVO planoSimplesVO = dwf.newVO("TimPlanos");
			planoSimplesVO.setProperty("TPLPORTAL", codPortal);
			planoSimplesVO.setProperty("TPLSIGLA", "false");
			planoSimplesVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoSimplesVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Padrão)");
			planoSimplesVO = dwf.createEntity("TimPlanos", planoSimplesVO);
			
			DynamicVO planoDestaqueVO = dwf.newVO("TimPlanos");
			planoDestaqueVO.setProperty("TPLPORTAL", codPortal);
			planoDestaqueVO.setProperty("TPLSIGLA", "true");
			planoDestaqueVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoDestaqueVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Destaque)");
			planoDestaqueVO = dwf.createEntity("TimPlanos", planoDestaqueVO);
		}
		else if (PORTAL_ZAPIMOVEIS.equals(portal)) {
			DynamicVO planoSemDestaqueVO = dwf.newVO("TimPlanos");
			planoSemDestaqueVO.setProperty("TPLPORTAL", codPortal);
			planoSemDestaqueVO.setProperty("TPLSIGLA", "1");
			planoSemDestaqueVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoSemDestaqueVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Sem Destaque)");
			planoSemDestaqueVO = dwf.createEntity("TimPlanos", planoSemDestaqueVO);
			
			DynamicVO planoDestaqueVO = dwf.newVO("TimPlanos");
			planoDestaqueVO.setProperty("TPLPORTAL", codPortal);
			planoDestaqueVO.setProperty("TPLSIGLA", "2");
			planoDestaqueVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoDestaqueVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Destaque)");
			planoDestaqueVO = dwf.createEntity("TimPlanos", planoDestaqueVO);
			
			DynamicVO planoSuperdestaqueVO = dwf.newVO("TimPlanos");
			planoSuperdestaqueVO.setProperty("TPLPORTAL", codPortal);
			planoSuperdestaqueVO.setProperty("TPLSIGLA", "3");
			planoSuperdestaqueVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoSuperdestaqueVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Superdestaque)");
			planoSuperdestaqueVO = dwf.createEntity("TimPlanos", planoSuperdestaqueVO);
		}
		else if (PORTAL_CLIQUEIMUDEI.equals(portal)) {
			// CliqueiMudei and OLX each get a single plan, and TPLSIGLA is not set.
			DynamicVO planoSimplesVO = dwf.newVO("TimPlanos");
			planoSimplesVO.setProperty("TPLPORTAL", codPortal);
			planoSimplesVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Padrão)");
			planoSimplesVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoSimplesVO = dwf.createEntity("TimPlanos", planoSimplesVO);
		}
		else if (PORTAL_OLX.equals(portal)) {
			DynamicVO planoSimplesVO = dwf.newVO("TimPlanos");
			planoSimplesVO.setProperty("TPLPORTAL", codPortal);
			planoSimplesVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Padrão)");
			planoSimplesVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoSimplesVO = dwf.createEntity("TimPlanos", planoSimplesVO);
		}
		else if (PORTAL_WIMOVEIS.equals(portal)) {
			DynamicVO planoSimplesVO = dwf.newVO("TimPlanos");
			planoSimplesVO.setProperty("TPLPORTAL", codPortal);
			planoSimplesVO.setProperty("TPLSIGLA", "Simples");
			planoSimplesVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoSimplesVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Simples)");
			planoSimplesVO = dwf.createEntity("TimPlanos", planoSimplesVO);
			
			DynamicVO planoDestaqueVO = dwf.newVO("TimPlanos");
			planoDestaqueVO.setProperty("TPLPORTAL", codPortal);
			planoDestaqueVO.setProperty("TPLSIGLA", "Destaque");
			planoDestaqueVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoDestaqueVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Destaque)");
			planoDestaqueVO = dwf.createEntity("TimPlanos", planoDestaqueVO);
			
			DynamicVO planoHomeVO = dwf.newVO("TimPlanos");
			planoHomeVO.setProperty("TPLPORTAL", codPortal);
			planoHomeVO.setProperty("TPLSIGLA", "Home");
			planoHomeVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoHomeVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Home)");
			planoHomeVO = dwf.createEntity("TimPlanos", planoHomeVO);
		}
		else if (PORTAL_IMOVELWEB.equals(portal)) {
			DynamicVO planoSimplesVO = dwf.newVO("TimPlanos");
			planoSimplesVO.setProperty("TPLPORTAL", codPortal);
			planoSimplesVO.setProperty("TPLSIGLA", "Simples");
			planoSimplesVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoSimplesVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Simples)");
			planoSimplesVO = dwf.createEntity("TimPlanos", planoSimplesVO);
			
			DynamicVO planoDestaqueVO = dwf.newVO("TimPlanos");
			planoDestaqueVO.setProperty("TPLPORTAL", codPortal);
			planoDestaqueVO.setProperty("TPLSIGLA", "Destaque");
			planoDestaqueVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoDestaqueVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Destaque)");
			planoDestaqueVO = dwf.createEntity("TimPlanos", planoDestaqueVO);
			
			DynamicVO planoHomeVO = dwf.newVO("TimPlanos");
			planoHomeVO.setProperty("TPLPORTAL", codPortal);
			planoHomeVO.setProperty("TPLSIGLA", "Home");
			planoHomeVO.setProperty("TPLQTDCONTRATADO", BigDecimal.ZERO);
			planoHomeVO.setProperty("TPLDESCRICAO", nome + " (Anúncio Home)");
			planoHomeVO = dwf.createEntity("TimPlanos", planoHomeVO);
		}
		else {
			// criarPadrao rejects unknown keys before calling here. This branch is reached only if
			// the two key checks stop matching, and its code TIM_E01301 tells it apart from
			// TIM_E01300.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01301", new MGEModelException("Portal inválido."));
		}
	}
}
