/*
 * Builds a ZIP of EDI text files, one per loteamento. The constructor resolves the layout from
 * parameter timlaylottxt and requires exactly one active analytic child layout. gerarArquivo
 * appends a param element holding the layout and filter values to the request body, then for each
 * loteamento code swaps in an INTLOTCODIGO parameter, calls GeraEDIHelper.gerarEDI and writes any
 * non-empty result as a ZIP entry. Empty or failed generations are logged through Logger and
 * skipped, and the current TaskGeracao status is checked before each code so a cancel stops the
 * run. buscarLoteamentos separately runs a configured SQL with the same dates and parcel type.
 */
package br.com.meldaria.timloteamento.model.boletos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.ArquivoVazioException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FileUtils;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.edi.GeraEDIHelper;
import br.com.meldaria.timimob.model.utils.edi.TipoEDI;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jdom.filter.Filter;

public class GeraEDILoteamHelper {
	/**
	 * Strips runs of carriage returns, line feeds and the listed punctuation and symbols (ç
	 * included); spaces, digits and other letters stay.
	 */
	private String limpaDescrPattern = "(\\r+|\\n+|[ç¹²³°\\^\"\\?!@#$%¨&\\*\\(\\)\\+=\\-'§¢£¬°º\\]\\[/\\\\}{ª;:\\.,<>´`~^\\|]+)";
	private DadosGeracao dados;
	private BigDecimal codLayout;
	private BigDecimal codLayoutFilho;
	private EntityFacade dwf;
	/**
	 * Holds the file returned by the latest gerarEDI call and is overwritten for each loteamento.
	 */
	private File fileNat;

	public GeraEDILoteamHelper(DadosGeracao dadosGeracao) throws Exception {
		this.dados = dadosGeracao;
		dwf = EntityFacadeFactoryW.newEntityFacade();
		MGEParameters params = new MGEParameters("mge.timlte");
		codLayout = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timlaylottxt");
		// A value of -1 is treated as the parameter not being configured.
		if (BigDecimal.ONE.negate().compareTo(codLayout) == 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01650", new MGEModelException("O parametro \"timlaylottxt\" não está configurado."));
		}
		//Buscar o layout filho
		Collection<DynamicVO> layoutVOList = dwf.findByDynamicFinderAsVO(new FinderWrapper("FormatadorRemessa", " CODPAI = ? AND MODULO = 'C' AND NVL(ANALITICO, 'N') = 'S' AND ATIVO = 'S' ", codLayout));
		// The child must have CODPAI equal to the layout, MODULO 'C', ANALITICO 'S' and ATIVO 'S';
		// zero matches raises TIM_E01652 and more than one raises TIM_E01651.
		if (layoutVOList.size() == 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01652", new MGEModelException("O layout informado não possui nenhum layout filho detalhe."));
		}
		if (layoutVOList.size() > 1) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01651", new MGEModelException("O layout informado possui mais de um layout filho detalhe, é permitido apenas um."));
		}
		codLayoutFilho = layoutVOList.iterator().next().asBigDecimal("CODIGO");
	}

	/**
	 * Builds a param element with codigo, tipo and nome attributes and the value as text; codigo
	 * must not be null because toString is called on it.
	 */
	private Element createParam(BigDecimal codigo, String tipo, String nome, String value) {
		Element param = new Element("param");
		param.setAttribute("codigo", codigo.toString());
		param.setAttribute("tipo", tipo);
		param.setAttribute("nome", nome);
		param.setText(value);
		return param;
	}

	/**
	 * Null or empty input falls back to the default, which is cleaned too: "  Lote Sol/2 " becomes
	 * "Lote Sol2", and "LOTEAMENTO-SEM-DESCR" becomes "LOTEAMENTOSEMDESCR" because the hyphen is
	 * in the pattern.
	 */
	private String limparDescr(String descr, String defaultDescr){
		if (descr == null || descr.length() == 0){
			descr = defaultDescr;
		}
		//trim antes de remover os caracteres especiais
		descr = descr.trim().replaceAll(limpaDescrPattern, "");
		return descr;
	}
	
	/**
	 * The SQL text comes from parameter timqedilot and receives three positional values: start
	 * date, end date (both formatted by TimeUtils.formataDDMMYYYY) and the parcel type;
	 * ResultSetLoteamts gathers the rows into loteamList.
	 */
	public Collection<DynamicVO> buscarLoteamentos() throws Exception {
		String sql = new MGEParameters("mge.timlte").requiredAsString("br.com.meldaria.timloteamento.parametro.timqedilot");
		List<Object> params = new ArrayList<Object>();
		params.add(TimeUtils.formataDDMMYYYY(dados.getDtInicio()));
		params.add(TimeUtils.formataDDMMYYYY(dados.getDtFinal()));
		params.add(dados.getTipoParcela());
		ResultSetLoteamts result = new ResultSetLoteamts();
		Query query = new Query(sql, params.toArray(), result);
		query.execute();

		return result.loteamList;
	}
		
	public File gerarArquivo(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
		
		//Definir o layout de geração
		Element param = new Element("param");
		// The element is attached to the request body before any generation, and the same
		// parametros element is changed per loteamento, so each gerarEDI call sees the current
		// code.
		ctx.getRequestBody().addContent(param);
		param.setAttribute("layout", codLayout.toString());

		Element parametros = new Element("parametros");
		param.addContent(parametros);
		parametros.addContent(createParam(codLayoutFilho, "S", "TIPOPARCELA", dados.getTipoParcela()));
		parametros.addContent(createParam(codLayoutFilho, "D", "DATVENCINIC", TimeUtils.formataDDMMYYYY(dados.getDtInicio())));
		parametros.addContent(createParam(codLayoutFilho, "D", "DATVENCFINAL", TimeUtils.formataDDMMYYYY(dados.getDtFinal())));
		parametros.addContent(createParam(codLayoutFilho, "S", "JURIDICO", dados.getJuridico()));
		parametros.addContent(createParam(codLayoutFilho, "S", "ATRASO", dados.getAtraso()));
		
		GeraEDIHelper geraEDIHelper = new GeraEDIHelper(TipoEDI.LOTEAMENTO);

		DynamicVO layoutVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });
		
		//Iniciar a criação do arquivo ZIP
		String fileZipName = layoutVO.asString("TITULO");
		// The suffix follows the pattern day, month, four-digit year, hour, minute, with no
		// separators.
		fileZipName = limparDescr(fileZipName, "EDI_LOTEAMENTOS") + String.format("%1$td%1$tm%1$tY%1$tH%1$tM", Calendar.getInstance());
		
		// The temporary file is deleted and recreated, leaving an empty file at the same path for
		// the stream to write into.
		File fileZip = File.createTempFile(fileZipName, ".zip");
		fileZip.delete();
		fileZip.createNewFile();
		OutputStream fileOutStr = new FileOutputStream(fileZip);
		ZipOutputStream fileZipOutStr = new ZipOutputStream(fileOutStr);
		try {
			for (BigDecimal lotCodigo : dados.getLotes()) {
				// Checked once per loteamento before generating; the thrown exception leaves the
				// loop after the finally block closes the streams.
				if (TaskGeracao.Status.CANCELADO.equals(TaskGeracao.getCurrent().getStatus())) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01653", new MGEModelException("GERAÇÃO EDI LOTEAMENTO INTERROMPIDA!"));
				}
				
				//Retirar qualquer param de código de lotemento anterior que tenha sido adicionado
                parametros.removeContent(new Filter() {
                	public boolean matches(Object obj) {
                		
                		if (obj instanceof Element) {
	                		Element el = (Element)obj;
							return "param".equals(el.getName()) && "INTLOTCODIGO".equals(el.getAttributeValue("nome"));
						}
                		
                		return false;
					}
				});
                				        
                //Adicionar o parametro de código do lotemento
				parametros.addContent(createParam(codLayoutFilho, "I", "INTLOTCODIGO", lotCodigo.toString()));

				Logger.log("LOTEAMENTO: "+ lotCodigo + ", GERANDO EDI");
				try {
					fileNat = geraEDIHelper.gerarEDI(ctx);
					Logger.log("LOTEAMENTO: "+ lotCodigo + ", TERMINADA A GERAÇÃO EDI");
					
				} catch (ArquivoVazioException exc) {
					Logger.log("LOTEAMENTO: "+ lotCodigo + ", " + ExceptionNavigator.getLastNotEmptyMessage(exc), "AV");
					continue;
				}catch (Throwable exc) {
					Logger.log("LOTEAMENTO: "+ lotCodigo + ", " +ExceptionNavigator.getLastNotEmptyMessage(exc), "ER");
					exc.printStackTrace();
					continue;
				}

				
				// A missing or zero-length result is skipped the same way as an empty-file
				// exception.
				if (fileNat == null || (fileNat != null && fileNat.length() == 0)) {
					Logger.log("LOTEAMENTO: "+ lotCodigo + ", " + "Arquivo vazio", "AV");
					continue;
				}
				byte[] fileData = FileUtils.readBytes(fileNat);
				// Decoding and re-encoding use the platform default charset.
				fileData = GeraEDIHelper.replacePontoDoArquivo(new String(fileData)).getBytes();

				//Incluir no arquivo ZIP usando uma descrição especial para esse lotemanto
				DynamicVO loteamVO = (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("TimLoteamento", lotCodigo);
				String descr = StringUtils.getNullAsEmpty(loteamVO.asString("LOTABREVIADO"));
				descr = limparDescr(descr, "LOTEAMENTO-SEM-DESCR").toUpperCase();
				String dhAgora = String.format("%1$td%1$tm%1$tY%1$tH%1$tM", Calendar.getInstance());
				// For code 12 with LOTABREVIADO "Vila Nova" the entry is "PP-Carne-12-VILA NOVA-"
				// plus the timestamp and ".txt".
				descr =	"PP-Carne-" + lotCodigo+ "-" + descr +"-"+ dhAgora +".txt"; 
				fileZipOutStr.putNextEntry(new ZipEntry(descr));
				fileZipOutStr.write(fileData);
				fileZipOutStr.flush();
				fileZipOutStr.closeEntry();
				fileZipOutStr.flush();

			}
			
		} finally {
			// Closing the ZipOutputStream writes the archive's central directory, without which
			// the file is not a readable ZIP.
			if (fileZipOutStr != null) {
				fileZipOutStr.close();
			}
			if (fileOutStr != null) {
				fileOutStr.flush();
				fileOutStr.close();
			}
		}
		// Returned even when every loteamento was skipped, in which case the archive has no
		// entries.
		return fileZip;
	}
	
}
