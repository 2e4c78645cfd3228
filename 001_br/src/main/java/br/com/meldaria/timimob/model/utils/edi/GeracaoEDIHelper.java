/*
 * Builds fixed-width EDI text files from layouts stored as FormatadorRemessa and ItemRemessa
 * records, and lists the variable parameters that layouts expect. For a layout and each of its
 * active sub-layouts, gerarArquivo assembles SQL from the stored select, filter, group, having and
 * order parts, binds positional, named and repeated-date parameters, runs the query, and has the
 * AvaliadorFormula evaluate every item expression against each row to build padded or truncated
 * lines. Lines are written straight to a temp file, or buffered, sorted and renumbered, or written
 * one per file and zipped. The evaluator, the column alias map, the evaluated file name and the
 * sequence number are instance state shared by these steps, so an instance serves one generation
 * at a time. setSequenciaArquivo and the optional wrapper and visitor setters take effect on the
 * generation that follows them, and the result is either returned or queued for e-mail.
 */
package br.com.meldaria.timimob.model.utils.edi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ManutencaoVariaveis;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.ArquivoVazioException;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Classe utilizada para executar em um formatador, cada linha de arquivo a ser gerado. Assim, é possível também
 * executar testes dos itens do formatador.
 */
public class GeracaoEDIHelper
{
    /**
     * Three alternatives, tried left to right: a bare "?" matches with no group (positional
     * value), "__DATn" puts n in group 1 (reuse of the n-th date already bound), and "[NAME]" puts
     * NAME in group 2 (named value); addParameters scans query text that montarQueryFromRemessaVO
     * has already rewritten from ":DATn" to "__DATn".
     */
    private static final Pattern paramPattern                   = Pattern.compile( "\\?|__DAT(\\d+)|\\[([^]]+)\\]" );
    /**
     * Group 1 takes a ":FIELD:" marker that some later "?" follows (greedy, so it runs to the last
     * colon before that point); group 2 takes the shortest bracketed text; used only to list a
     * filter's parameters for input.
     */
    private static final Pattern paramNamePattern               = Pattern.compile( "(:.+:).*\\?|(\\[.+?\\])" );
    /**
     * Only word characters between brackets, e.g. "[DATINI]"; "[A B]" does not match and so is
     * left untouched by buscaMetadadosQuery.
     */
    private static final Pattern entreColchetesPattern          = Pattern.compile( "\\[(\\w+)\\]" );

    /**
     * Key in parametrosPorNome whose named values apply to every sub-layout; equal under equals
     * and hashCode to the BigDecimal.ONE.negate() key written by getParametrosVariaveis, since
     * both have scale 0.
     */
    private static final BigDecimal MENOS_UM                      = BigDecimal.valueOf( -1 );   
    private EntityFacade            dwfEntityFacade               = EntityFacadeFactoryW.newEntityFacade();
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so these formatters tie an
     * instance to a single thread.
     */
    private SimpleDateFormat        sdfddMMyyyy                   = new SimpleDateFormat( "ddMMyyyy" );
    private SimpleDateFormat        sdfHHmmss                     = new SimpleDateFormat( "HHmmss" );
    private SimpleDateFormat        sdfMM                         = new SimpleDateFormat( "MM" );
    private SimpleDateFormat        sdfYYYY                       = new SimpleDateFormat( "yyyy" );

    /**
     * Holds the plain date variables, the static and VARS_EDI functions, and the "Dados_Disp" type
     * built from each query's metadata; gerarLinha loads the current row into that type before
     * evaluating any item.
     */
    private AvaliadorFormula        avaliador;
    /**
     * Starts as the raw NOMEARQ expression and is replaced by its evaluated value, per row in
     * one-file-per-line mode and once after all rows otherwise; getNomeArquivo returns it unless a
     * zip name was set.
     */
    private String                  nomeArquivo;
    private String                  nomeArquivoZip;

    /**
     * Maps each upper-cased column label to the same label with spaces and dots turned into
     * underscores, e.g. "CLI.NOME" to "CLI_NOME"; it is filled on the first row of each query and
     * never cleared, so labels from earlier sub-layouts stay in it.
     */
    private Map<String, String>     mapAliases                    = new HashMap<String, String>();
    private ProcessorUtils.RegistryInfo camposCalculados;
    /**
     * Read by the SEQ_ARQ resolver at evaluation time, so the value in force while rows are
     * evaluated is the one that appears.
     */
    private int                     seqArquivo;
    private ResultSetWrapper        wrapperRSET;
    private ResultSetVisitorSql     visitorSql;

	/**
	 * Date variables are captured once here through getVariaveis, so every file generated by this
	 * instance carries the construction time, not the generation time.
	 */
	public GeracaoEDIHelper() throws Exception
    {
        avaliador = new AvaliadorFormula();
        avaliador.setPlainFields( getVariaveis(), VariaveisFormulaEDI.class );
        avaliador.registryAllStaticFunctions();
        avaliador.registryInstanceFunctions( new ManutencaoVariaveis( "VARS_EDI" ) );

        camposCalculados = new ProcessorUtils.RegistryInfo();
        // SEQ_ARQ ignores the row it is given and always yields the current seqArquivo, exposed to
        // expressions as an int column of Dados_Disp.
        camposCalculados.addCalculatedField( new ProcessorUtils.CalculatedField( "SEQ_ARQ", "int", new ProcessorUtils.CalculatedField.ResolverRset() {
            public Object resolve( java.sql.ResultSet rset ) throws Exception
            {
                return seqArquivo;
            }
        } ) );
    }

	/**
	 * When set, every query result set of gerarArquivo is passed through this wrapper before rows
	 * are read.
	 */
	public void setResultSetWrapper(ResultSetWrapper wrapperRSET) {
		this.wrapperRSET = wrapperRSET;
	}

	/**
	 * When set, the visitor receives each sub-layout and its raw COMSELECT text before the full
	 * query is assembled.
	 */
	public void setResultSetVisitorSql(ResultSetVisitorSql visitor) {
		visitorSql = visitor;
	}
	
	private void visitSqlResultSet(DynamicVO remessaVO, String sql) {
		if (visitorSql != null) {
			visitorSql.visitSql(remessaVO, sql);
		}
	}

	private ResultSet wrapperResultSet(ResultSet rs) throws Exception {
		return (wrapperRSET != null) ? wrapperRSET.wrapper(rs) : rs;
	}

    public void setSequenciaArquivo( int seqArquivo )
    {
        this.seqArquivo = seqArquivo;
    }

    /**
     * Exposes the shared evaluator, including its registered Dados_Disp type and variables, to
     * callers that evaluate expressions themselves.
     */
    public AvaliadorFormula getAvaliador()
    {
        return avaliador;
    }

    /**
     * The single map {NUNOTA: nuNota} is registered under the layout code and under every active
     * sub-layout code, so every query can bind "[NUNOTA]"; with no e-mail list the generated file
     * is always returned, never null.
     */
    public File gerarArquivo( BigDecimal nuNota, BigDecimal codLayout ) throws Exception
    {
    	Map<BigDecimal, Map<String, Object>> parametrosPorNome = new HashMap<>();
    	Map<String, Object> valorParametros = new HashMap<>();
    	valorParametros.put("NUNOTA", nuNota);
		parametrosPorNome.put(codLayout, valorParametros);
		
		Collection<DynamicVO> remessasVOList = getRemessas( codLayout );
		for (DynamicVO remessaVO : remessasVOList)
        {
			parametrosPorNome.put(remessaVO.asBigDecimal("CODIGO"), valorParametros );
        }

		return gerarArquivo(codLayout, null, null, parametrosPorNome);
    }

    /**
     * Loads the layout, checks it is usable, then runs each sub-layout query in code order (or the
     * layout itself when it has none) and turns each row into a line through gerarLinha. The
     * ORDENAR, FICHA and ARQPORLINHA flags choose how lines are written; ARQPORLINHA takes
     * precedence over ORDENAR when both are set. Named values are published in a thread property
     * for the evaluator and removed in the finally block. Returns the temp file, or null after
     * queueing it for e-mail when strEmails is not empty.
     */
    public File gerarArquivo( BigDecimal codLayout, String strEmails, Map<BigDecimal, List<Object>> parameters, Map<BigDecimal,  Map<String, Object>> parametrosPorNome ) throws Exception
    {
        int tamCampoOrdenacao = 0;
        // The primary key puts module "C" first and the layout code second; every later finder
        // also restricts to module C.
        DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "FormatadorRemessa", new Object[] { "C", codLayout } );

        nomeArquivo = remessaOrigemVO.asString( "NOMEARQ" );
        boolean ordenarArquivo = "S".equals( remessaOrigemVO.asString( "ORDENAR" ) );
        boolean usaModeloFicha = "S".equals( remessaOrigemVO.asString( "FICHA" ) );
        boolean umArquivoPorLinha = "S".equals(remessaOrigemVO.asString("ARQPORLINHA"));

        ArrayList<DataRow> linhasOrdenadas = null;
        Map<String, Object> mapNomeArquivosPorLinha = null;
        ArrayList<File> arquivosPorLinha = null;
		
        if (ordenarArquivo) {
        	linhasOrdenadas = new ArrayList<>();
        }
		
		if (umArquivoPorLinha) {
			arquivosPorLinha = new ArrayList<>();
			mapNomeArquivosPorLinha = new HashMap<>();
			// Zip name taken from the layout title with spaces turned into underscores, e.g.
			// "Remessa Banco" gives "Remessa_Banco.zip".
			nomeArquivoZip = remessaOrigemVO.asString("TITULO")+".zip";
			nomeArquivoZip = nomeArquivoZip.replace(" ", "_");
		}

        // The double negation reduces to "N".equals(ATIVO), so only an explicit "N" stops
        // generation; a null or any other value lets it proceed.
        if (!"N".equals(remessaOrigemVO.asString("ATIVO")) == false)
        {
            Exception ex = new Exception( String.format( "Não é possível gerar o arquivo, pois o Layout \"%d - %s\" não está ATIVO.", codLayout.intValue(), remessaOrigemVO.asString( "TITULO" ) ) );
            throw SKError.registry( TSLevel.ERROR, "TIM_E01475", ex );
        }

        if (StringUtils.getEmptyAsNull( nomeArquivo ) == null)
        {
            Exception ex = new Exception( String.format( "Geração Cancelada.\nO nome para o arquivo destino não foi definido para o Layout \"%d - %s\".", codLayout.intValue(), remessaOrigemVO.asString( "TITULO" ) ) );
            throw SKError.registry( TSLevel.ERROR, "TIM_E01476", ex );
        }

        // FinderWrapper das linhas de remessa
        FinderWrapper finderItemRemessa = new FinderWrapper( "ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'C'", (Object[]) null );
        // Sorting by SEQUENCIA puts the negative items first (-2 auxiliary expressions, then the
        // -1 filter), so gerarLinha runs them before any output field of the same row.
        finderItemRemessa.setOrderBy( "this.SEQUENCIA" );

        BufferedWriter bufWriteArquivo = null;
        JdbcWrapper jdbc = null;
        // In one-file-per-line mode this same temp file is later overwritten with the zip, so the
        // caller always receives a single file.
        File arquivo = File.createTempFile( "remessaEDI", ".txt", ServiceContext.getCurrent().getTempFolder() );
        arquivo.deleteOnExit();
        try
        {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            bufWriteArquivo = new BufferedWriter( new FileWriter( arquivo ) );

            // retornando carga de processamentos definidos.
            Collection<DynamicVO> remessas = getRemessas( codLayout );
            // With no active sub-layouts the layout itself is processed; this adds to the
            // collection the finder returned.
            if (remessas.isEmpty())
            {
                remessas.add( remessaOrigemVO );
            }

            // All named values from every key are merged, upper-cased, into one map; when two keys
            // hold the same name, HashMap iteration order decides which value wins.
            if(parametrosPorNome != null && parametrosPorNome.size() > 0) {
            	Map<String, Object> variaveisPorNome = new HashMap<>();
            	for (Map.Entry<BigDecimal, Map<String, Object>> entry : parametrosPorNome.entrySet()) {
            		Map<String, Object> params = entry.getValue();
            		for (Map.Entry<String, Object> entryParam : params.entrySet()) {
            			variaveisPorNome.put(entryParam.getKey().toUpperCase(), entryParam.getValue());
            		}
            	} 
            	ThreadProperties.setThreadProperty("VARIAVEIS_POR_NOME_FILTRO", variaveisPorNome );
            }
            
            // Shared by all sub-layouts and advanced only for non-empty lines, so _NUMREG runs on
            // across them, e.g. three lines from the first sub-layout make the second start at 4.
            int numRegistro = 1;
            DadosCampoNumReg dadosCampoNumReg = null;
            for (DynamicVO remessaVO : remessas)
            {
                if (StringUtils.getEmptyAsNull( remessaVO.asString( "COMSELECT" ) ) == null)
                {
                    Exception ex = new Exception( String.format( "O Layout \"%d - %s\" não possui os campos da query definidos.\n Geração do Arquivo foi cancelada.",
                            remessaVO.asInt( "CODIGO" ), remessaVO.asString( "TITULO" ) ) );
                    throw SKError.registry( TSLevel.ERROR, "TIM_E01477", ex );
                }

                finderItemRemessa.setFinderArguments( new Object[] { remessaVO.asBigDecimal( "CODIGO" ) } );
                Collection<DynamicVO> itensRemessa = dwfEntityFacade.findByDynamicFinderAsVO( finderItemRemessa );
                if (itensRemessa.isEmpty())
                {
                    Exception ex = new Exception( String.format( "O Layout \"%d - %s\" não configurado.\n Geração do Arquivo foi cancelada.",
                            remessaVO.asInt( "CODIGO" ), remessaVO.asString( "TITULO" ) ) );
                    throw SKError.registry( TSLevel.ERROR, "TIM_E01478", ex );
                }
                
                // In ficha mode the first non-negative item is a sort-only prefix whose TAMANHO is
                // stripped after sorting; tamCampoOrdenacao survives across sub-layouts, so every
                // later sub-layout must give that first field the same width.
                if (usaModeloFicha)
                {
                    for (DynamicVO itemVO : itensRemessa)
                    {
                        if (itemVO.asBigDecimalOrZero( "SEQUENCIA" ).intValue() < 0)
                        {
                            continue;
                        }

                        // Ordenar arquivo usando o primeiro campo e este não tem definido TAMANHO = tamCampoOrdenacao
                        if (tamCampoOrdenacao != 0 && tamCampoOrdenacao != itemVO.asInt( "TAMANHO" ))
                        {
                            Exception ex = new Exception( "Não é possível utilizar tamanhos diferentes para o primeiro campo nos layouts, junto com a opção \"Primeira coluna somente p/ ordenação\"." );
                            throw SKError.registry( TSLevel.ERROR, "TIM_E01479", ex );
                        }

                        tamCampoOrdenacao = itemVO.asInt( "TAMANHO" );
                        break;
                    }
                }

                if (ordenarArquivo)
                {
                    // The result is carried across sub-layouts, so the first _NUMREG field found
                    // fixes the type, width and position used later by refazerNumeracaoRegistros.
                    dadosCampoNumReg = verificaCampoNumRegistro( itensRemessa, dadosCampoNumReg );
                }

                NativeSql sql = EntityFacadeFactoryW.newNativeSQL( jdbc );
                visitSqlResultSet( remessaVO, remessaVO.asString( "COMSELECT" ) );
                String strQuery = montarQueryFromRemessaVO( remessaVO );
                // Only when both parameter sources are null is the query text used verbatim;
                // otherwise addParameters rewrites every marker to "?" and binds a value for it.
                if (parameters == null && parametrosPorNome == null)
                {
                    sql.appendSql( strQuery );
                }
                else
                {
                	// When parameters is given, the list for this sub-layout code replaces the
                	// empty default, so it must exist whenever the query holds a bare "?".
                	Map<String, Object> paramsByName = new HashMap<>(); List<Object> params = new ArrayList<Object>();
                	if(parameters != null)
                		params = parameters.get( remessaVO.asBigDecimal( "CODIGO" ) );
                	if(parametrosPorNome != null) {
                		// The shared -1 entries go in first so that values under this sub-layout's
                		// own code override equal names.
                		if (parametrosPorNome.containsKey(MENOS_UM)) {
                			paramsByName.putAll(parametrosPorNome.get(MENOS_UM));
                		}
                		if (parametrosPorNome.containsKey(remessaVO.asBigDecimal( "CODIGO" ))) {
                			paramsByName.putAll(parametrosPorNome.get(remessaVO.asBigDecimal("CODIGO")));
                		}
                	}
                    addParameters( sql, strQuery, params, paramsByName );
                }

                ResultSet rs = null;
                boolean retornouLinhas;
                boolean registrouTipo;
                try
                {

                    // setando parametros
                    if( parameters != null ) {
                    	Collection<Object> params = parameters.get( remessaVO.asBigDecimal( "CODIGO" ) );
                    	if( params != null && !params.isEmpty())
                    		ThreadProperties.setThreadProperty( "VARIAVEIS_FILTRO", params );
                    }
                    rs = sql.executeQuery();
                    rs = wrapperResultSet(rs);
                    retornouLinhas = false;
                    registrouTipo = false;
                }
                catch (Exception e)
                {
                    // Any failure while running the query is rethrown with the layout code, title
                    // and the original message, ending the whole generation.
                    Exception ex = new Exception( String.format( "Geração Cancelada.\nErro ao executar a consulta ao Banco de Dados para o layout \"%d - %s\".\n" + e.getMessage(),
                            remessaVO.asInt( "CODIGO" ), remessaVO.asString( "TITULO" ) ) );
                    throw SKError.registry( TSLevel.ERROR, "TIM_E01480", ex );
                }

                while (rs.next())
                {
                    retornouLinhas = true;
                    // varivavel _NUMREG
                    avaliador.set( "_NUMREG", numRegistro );

                    // Column metadata is registered once per query, on its first row, because each
                    // sub-layout's select can return different columns.
                    if (!registrouTipo)
                    {
                        ResultSetMetaData rsmd = rs.getMetaData();

                        for (int i = 1; i <= rsmd.getColumnCount(); i++)
                        {
                            String label = rsmd.getColumnLabel( i ).toUpperCase();
                            String value = label.replaceAll( " ", "_" ).replaceAll( "\\.", "_" );
                            mapAliases.put( label, value );
                        }

                        avaliador.registryType( "Dados_Disp", rsmd, true, camposCalculados );
                        registrouTipo = true;
                    }

                    // gerarLinha returns null when the -1 filter item rejects the row, and an
                    // empty string when no field was produced; both are skipped without consuming
                    // a record number.
                    String linha = gerarLinha( itensRemessa, rs );
                    if (StringUtils.getEmptyAsNull( linha ) != null)
                    {
                        numRegistro++;
	                    if(umArquivoPorLinha) {
							// The raw NOMEARQ expression is evaluated against the current row, so
							// it must give a different name per row or gravaLinhaArquivo aborts on
							// the repeat.
							nomeArquivo = avaliaNomeArquivo(remessaOrigemVO.asString("NOMEARQ"));
	                    	gravaLinhaArquivo(mapNomeArquivosPorLinha, arquivosPorLinha, linha);
	                    }
	                    else if (ordenarArquivo)
	                    {
	                    	// Lines are buffered with their sub-layout code so that, after
	                    	// sorting, renumbering touches only lines of sub-layouts that use
	                    	// _NUMREG.
	                    	linhasOrdenadas.add( new DataRow(  linha, remessaVO.asBigDecimal( "CODIGO" ) ) );
	                    }
	                    else
	                    {
	                        bufWriteArquivo.write( linha );
	                    }
                    }
                }

                // A query with no rows at all aborts the whole generation; rows that were all
                // rejected by the filter item still count as returned.
                if (!retornouLinhas)
                {
                    Exception ex = new ArquivoVazioException( String.format( "Geração Cancelada.\nO comando SELECT do Layout: \"%d - %s\" não encontrou informações no Banco de Bados!",
                    		remessaVO.asInt( "CODIGO" ), remessaVO.asString( "TITULO" ) ) );
                    throw SKError.registry( TSLevel.ERROR, "TIM_E01481", ex );
                }
            }

            if (ordenarArquivo)
            {
                // DataRow compares whole line text, so the leftmost fields decide the order; the
                // sort is stable, so equal lines keep their generation order.
                Collections.sort( linhasOrdenadas );
                if ( dadosCampoNumReg != null )
                    refazerNumeracaoRegistros( dadosCampoNumReg, linhasOrdenadas );

                Iterator<DataRow> iteLinhas = linhasOrdenadas.iterator();
                while (iteLinhas.hasNext())
                {
                    DataRow dr = iteLinhas.next();
                    if (usaModeloFicha)
                    {
                        // If the trimmed line is no longer than the prefix, nothing would remain
                        // once the prefix is cut, so generation stops.
                        if (tamCampoOrdenacao >= dr.linha.trim().length())
                        {
                            Exception ex = new Exception("Geração Cancelada.\nÉ necessário configurar mais de um campo para utilizar a opção \"Primeira coluna somente p/ ordenação\" por que o primeiro campo foi removido após a ordenação e não existem mais informações apresentadas na linha.");
                            throw SKError.registry(TSLevel.ERROR, "TIM_E01482", ex );
                        }

                        // Drops the sort-only prefix, e.g. with width 10 "0000000042ABC" becomes
                        // "ABC".
                        dr.linha = dr.linha.substring(tamCampoOrdenacao, dr.linha.length());
                    }

                    bufWriteArquivo.write( dr.linha );
                }
            }

            // Flushes before the file is zipped over or closed, so the empty-file check below sees
            // every written byte.
            bufWriteArquivo.flush();
            
            if (umArquivoPorLinha) {
            	ziparArquivos(arquivo, arquivosPorLinha);
            } else {
            	// The NOMEARQ expression is evaluated once, after all rows are written, through
            	// the evaluator's current state.
            	nomeArquivo = avaliaNomeArquivo(nomeArquivo);
            }
        }
        finally
        {
            // Runs on success and failure alike: closes the writer, clears all thread properties
            // and releases the JDBC session opened above.
            if (bufWriteArquivo != null) bufWriteArquivo.close();
            ThreadProperties.remove();
            JdbcWrapper.closeSession( jdbc );
        }

        if (arquivo.length() == 0)
        {
            Exception ex = new Exception( "Arquivo gerado está vazio." );
            throw SKError.registry( TSLevel.ERROR, "TIM_E01483", ex );
        }

        // With e-mail addresses the file is queued for sending and null is returned, so callers
        // must not expect a file in that case.
        if (StringUtils.getEmptyAsNull( strEmails ) != null)
        {
            enviarArquivoPorEmail( strEmails, arquivo, remessaOrigemVO );
            return null;
        }
        else
        {
            return arquivo;
        }
    }

    /**
     * Overwrites the _NUMREG columns of each buffered line whose sub-layout uses it, counting from
     * 1 in sorted order; other lines are skipped and take no number. Example: startPos 5, TAMANHO
     * 6, TIPO "C" makes the third matching line carry "000003" in characters 5 to 10; TIPO "D"
     * pads with spaces instead.
     */
    private void refazerNumeracaoRegistros( DadosCampoNumReg dadosCampoNumReg, ArrayList<DataRow> linhasOrdenadas ) throws Exception
    {
        int numRegistro = 1;
        int width = dadosCampoNumReg.campoVO.asInt( "TAMANHO" );
        int start = dadosCampoNumReg.startPos -1;
        int end = start + width;
        char leftFillChar = "C".equals( dadosCampoNumReg.campoVO.asString( "TIPO" ) ) ? '0' : ' ';

        for (int i = 0; i < linhasOrdenadas.size(); i++)
        {
            DataRow dr = linhasOrdenadas.get(i);
            if (dadosCampoNumReg.utilizaNumeracaoRegistros.contains( dr.codEstrutura ))
            {
                StringBuffer linha = new StringBuffer( dr.linha );
                linha.replace(dadosCampoNumReg.startPos-1, end, StringUtils.padl( numRegistro, width, leftFillChar ) );
                dr.linha = linha.toString();
                numRegistro++;
            }
        }
    }

    /**
     * Adds up TAMANHO of the non-negative items before the first _NUMREG field to get its 1-based
     * start, e.g. widths 3 and 5 before it give startPos 9. The first match ever found is recorded
     * and returned at once, so later items of that sub-layout are not examined. For later
     * sub-layouts only type and width are compared, and every one of them is renumbered at the
     * first one's start position.
     */
    private DadosCampoNumReg verificaCampoNumRegistro( Collection<DynamicVO> itensRemessa, DadosCampoNumReg dadosCampoNumReg )
            throws Exception
    {
        int posInicialCampoNumReg = 1;
        Iterator ite2 = itensRemessa.iterator();
        while (ite2.hasNext())
        {
            DynamicVO itemVO = (DynamicVO) ite2.next();
            if (itemVO.asInt( "SEQUENCIA" ) >= 0)
            {
                String expressao = StringUtils.getEmptyAsNull( itemVO.asString( "CAMPO" ) );
                if (expressao != null && expressao.equalsIgnoreCase( "_NUMREG" ))
                {
                    // _NUMREG fields may only be of TIPO "C" or "D", the two types
                    // refazerNumeracaoRegistros knows how to pad.
                    if (!itemVO.asString( "TIPO" ).equals( "C" ) && !itemVO.asString( "TIPO" ).equals( "D" ))
                    {
                        throw SKError.registry( TSLevel.ERROR, "TIM_E01484", new IllegalStateException( "Para utilizar numeração de registros o campo deve ser do tipo inteiro." ) );
                    }

                    if (dadosCampoNumReg == null)
                    {
                        dadosCampoNumReg = new DadosCampoNumReg();
                        dadosCampoNumReg.campoVO = itemVO;
                        dadosCampoNumReg.startPos = posInicialCampoNumReg;
                        dadosCampoNumReg.utilizaNumeracaoRegistros.add( itemVO.asBigDecimal( "CODIGO" ) );
                        return dadosCampoNumReg;
                    }

                    if (!dadosCampoNumReg.campoVO.asString( "TIPO" ).equals( itemVO.asString( "TIPO" ) ) || (dadosCampoNumReg.campoVO.asInt( "TAMANHO" ) != itemVO.asInt( "TAMANHO" )))
                    {
                        Exception ex = new Exception( "Para arquivos ordenados, todos os campos que utilizam a variável _NUMREG devem ser do mesmo tipo e do mesmo tamanho." );
                        throw SKError.registry( TSLevel.ERROR, "TIM_E01485", ex );
                    }

                    dadosCampoNumReg.utilizaNumeracaoRegistros.add( itemVO.asBigDecimal( "CODIGO" ) );
                }

                posInicialCampoNumReg += itemVO.asInt( "TAMANHO" );
            }
        }

        return dadosCampoNumReg;
    }

	/**
	 * Writes one line to a file named by the current nomeArquivo; a relative name resolves against
	 * the process working directory. The map serves only as a set of names already used in this
	 * generation, and a repeated name aborts before anything is written.
	 */
	private void gravaLinhaArquivo(Map<String, Object> mapNomeArquivosPorLinha, ArrayList<File> arquivosPorLinha, String linha) throws Exception, IOException {
		File file = new File(nomeArquivo);
		if (mapNomeArquivosPorLinha.containsKey(nomeArquivo)) {
			Exception ex = new Exception("Geração Cancelada.\nAo gerar um arquivo para cada linha, o nome do arquivo deve ser diferente para cada linha.\nPode ser utilizado uma expressão que incremente o nome do arquivo a cada linha.");
			throw SKError.registry(TSLevel.ERROR, "TIM_E01486", ex);
		}
		mapNomeArquivosPorLinha.put(nomeArquivo, null);
		
		BufferedWriter bufWrite = null;
		try {
			bufWrite = new BufferedWriter(new FileWriter(file));
			bufWrite.write(linha);
		}
		finally {
			if (bufWrite != null) bufWrite.close();
		}
		
		arquivosPorLinha.add(file);
	}

    /**
     * Scans the query left to right, binds one value per marker in that order, and rewrites each
     * marker to "?" while copying into the SQL buffer. Each Timestamp bound from either source is
     * remembered so "__DATn" can reuse the n-th one. Named markers also advance the positional
     * index. Example: "A = ? AND B = [DTINI] AND C >= __DAT1" with positional list [t1] and DTINI
     * = t2 binds t1, t2, t1.
     */
    private void addParameters( NativeSql sql, String strQuery, List<Object> paramsByPlaceHolder, Map<String, Object> paramsByName)
    {
    	List<Timestamp> parametrosDatas = new ArrayList<>();

        Matcher paramMatcher = paramPattern.matcher( strQuery );
        int nextPlaceholder = 0;
        while (paramMatcher.find())
        {
        	Object paramValue = null;
        	// n is 1-based and counts dates bound earlier in the same query, so "__DAT2" needs two
        	// Timestamp values bound before it.
        	if(StringUtils.isNotEmpty(paramMatcher.group(1))) {
        		Integer dataIndex = Integer.valueOf(paramMatcher.group(1));
        		paramValue = parametrosDatas.get(dataIndex - 1);
        	} else if (StringUtils.isNotEmpty(paramMatcher.group(2))) {
        		String paramName = paramMatcher.group(2);
        		// A name absent from the map binds null; lookup is by the exact bracketed text.
        		paramValue = paramsByName.get(paramName);
        		if (paramValue instanceof Timestamp) {
        			parametrosDatas.add((Timestamp) paramValue);
        		}
        		nextPlaceholder++;
        	} else {
            	paramValue = paramsByPlaceHolder.get( nextPlaceholder++ );
            	if (paramValue instanceof Timestamp) {
            		parametrosDatas.add((Timestamp) paramValue);
            	}
        	}
        	sql.addParameter(paramValue);
            // The replacement "?" holds no "$" or backslash, so appendReplacement inserts it
            // literally.
            paramMatcher.appendReplacement( sql.getSqlBuf(), "?" );
        }

        paramMatcher.appendTail( sql.getSqlBuf() );
    }

    private Collection getRemessas( BigDecimal codLayout ) throws Exception
    {
        // Sub-layouts are the active module-C layouts whose codes lie strictly between codLayout
        // and the next code at the same level under the mge.mascara.formatadoredi mask, returned
        // in code order.
        int[] mascaraRemessa = MGEUtils.getMascaraPorParametro( "mge.mascara.formatadoredi" );
        BigDecimal codLayoutProxNivel = MGEUtils.getProximoNivel( mascaraRemessa, codLayout );

        FinderWrapper finderRemessa = new FinderWrapper( "FormatadorRemessa", "this.CODIGO > ? AND this.CODIGO < ? AND this.ATIVO = 'S' AND this.MODULO = 'C'",
                new Object[] { codLayout, codLayoutProxNivel } );

        finderRemessa.setOrderBy( "this.CODIGO" );
        Collection remessas = dwfEntityFacade.findByDynamicFinderAsVO( finderRemessa );

        return remessas;
    }

    /**
     * Verificando os parametros ? e retornando os seus parametros. Utilizar o método addParameters ou adicionar os parametros
     * utilizando um Finder ao montar o filtro.
     * 
     * @param codLayout
     * @return Map<BigDecimal, Collection<ParametrosEDI>>, onde cada coleção contém os parametros colocados na query de uma remessa.
     * @throws Exception 
     */
    public Map<BigDecimal, Collection<ParametrosEDI>> getParametrosVariaveis( BigDecimal codLayout ) throws Exception
    {
        DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "FormatadorRemessa", new Object[] { "C", codLayout } );

        Collection<DynamicVO> remessas = getRemessas( codLayout );

        // sem sub-layouts, usa o próprio layout
        if (remessas.isEmpty())
        {
            remessas.add( remessaOrigemVO );
        }
               
        String queryGerLote = remessaOrigemVO.asString("CONSULTASQLLOTE");
        Map<BigDecimal, Collection<ParametrosEDI>> parameters = new LinkedHashMap<BigDecimal, Collection<ParametrosEDI>>();
        
        JdbcWrapper jdbc = null;       
        try
        {   
            jdbc = dwfEntityFacade.getJdbcWrapper();  
            
            // Busca os parametros da query de geração em lote
            if ( StringUtils.getEmptyAsNull(queryGerLote) != null )
            {
                Map<String, String> metadados = new HashMap<String, String>();
                buscaMetadadosQuery( queryGerLote, jdbc, metadados );
                
                List<ParametrosEDI> parametrosEDI = getParametrosVariaveis( queryGerLote, metadados, new HashSet<String>() );
                if(!parametrosEDI.isEmpty()) {
                	parameters.put( BigDecimal.ONE.negate(), parametrosEDI );
                }
            }
            
            for (DynamicVO remessaVO : remessas)
            {
                // buscando os parametros do filtro definido.
                String strFiltro = StringUtils.getNullAsEmpty( remessaVO.asString( "FILTRO" ) );  
                String strQuery = remessaVO.asString( "COMSELECT" );
                if(  temParametro(strFiltro)  && StringUtils.getEmptyAsNull( strQuery )  != null ) 
                {
                    // Dialect 0 is limited with ROWNUM; the WHERE test is a case-insensitive
                    // substring search, so a WHERE inside a subquery also counts as present.
                    if (jdbc.getDialect() == 0) // Oracle
                    {
                        if (strQuery.toUpperCase().indexOf( "WHERE" ) == -1)
                        {
                            strQuery = strQuery + " WHERE 1 = 1 AND ROWNUM <= 1";
                        }
                        else
                        {
                            strQuery = strQuery + " AND ROWNUM <= 1";
                        }
                    }

                    // GROUP BY comes after the appended ROWNUM condition, and the keyword is added
                    // only when COMGROUPBY lacks it.
                    if (StringUtils.getEmptyAsNull( remessaVO.asString( "COMGROUPBY" ) ) != null)
                    {
                        if (remessaVO.asString( "COMGROUPBY" ).toUpperCase().indexOf( "GROUP BY" ) == -1)
                        {
                            strQuery = strQuery + " GROUP BY ";
                        }
                        strQuery = strQuery + " " + remessaVO.asString( "COMGROUPBY" );
                    }

                    if (jdbc.getDialect() == 1) // SQL SERVER
                    {
                        // Dialect 1 is limited by wrapping the whole query, GROUP BY included, in
                        // TOP 1.
                        strQuery = "SELECT TOP 1 T.* FROM (" + strQuery + ")T";
                    }
                    
                    NativeSql sql = EntityFacadeFactoryW.newNativeSQL( jdbc );
                    sql.appendSql( strQuery );
                    ResultSetMetaData rsMetaData = sql.executeQuery().getMetaData();
                    Map<String, String> metadados = new HashMap<String, String>();
                    for (int i = 1; i <= rsMetaData.getColumnCount(); i++)
                    {
                        String type = getType( rsMetaData.getColumnType( i ), i, rsMetaData );
                        // Keys here are column names, not the labels used by mapAliases, and
                        // getParametrosVariaveis looks field types up by them.
                        metadados.put( rsMetaData.getColumnName( i ), type );
                    }
                    
                    // A fresh set per sub-layout means a named parameter is deduplicated only
                    // within one filter and can be listed under several codes.
                    List<ParametrosEDI> params = getParametrosVariaveis( strFiltro, metadados, new HashSet<String>() );
                    parameters.put( remessaVO.asBigDecimal( "CODIGO" ), params );
                }
            }
        }
        finally
        {
            JdbcWrapper.closeSession( jdbc );
        }
        
        return parameters;
    }
 
    /**
     * Returns the lot query's column names in HashMap order, so their order is unspecified; empty
     * when the layout has no lot query.
     */
    public List<String> getColunasQueryLote( BigDecimal codLayout ) throws Exception
    {
    	DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "FormatadorRemessa", new Object[] { "C", codLayout } );
    	JdbcWrapper jdbc = null; 
    	List<String> colunas = new ArrayList<String>();
    	try {
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		String queryGerLote = remessaOrigemVO.asString("CONSULTASQLLOTE");
    		Map<String, String> metadados = new HashMap<String, String>();
    		if (StringUtils.getEmptyAsNull(queryGerLote) != null) {
    			buscaMetadadosQuery(queryGerLote, jdbc, metadados);
    			for (Map.Entry<String, String> entry : metadados.entrySet()) {
    				colunas.add(entry.getKey());
    			}
    		}
    		return colunas;
    	} finally {
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    /***
     * Monta query substituindo tudo o que estiver entre colchetes para null
     * para retornar os metadados da query
     * @param query
     * @param jdbc
     * @param metadados
     * @throws Exception
     */
    private void buscaMetadadosQuery( String query, JdbcWrapper jdbc, Map<String, String> metadados ) throws Exception
    { 
        StringBuffer buf = new StringBuffer();
        buf.append("SELECT X_T.* FROM (").append( query ).append(") X_T WHERE 1 = 2");
        Matcher m = entreColchetesPattern.matcher( buf );
        while (m.find()){
            buf.replace( m.start(), m.end(), "NULL" );
            m.reset();
        }
        NativeSql sql = EntityFacadeFactoryW.newNativeSQL( jdbc );
        sql.appendSql( buf.toString() );
        ResultSetMetaData rsMetaData = sql.executeQuery().getMetaData();
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++)
        {
            String type = getType( rsMetaData.getColumnType( i ), i, rsMetaData );
            metadados.put( rsMetaData.getColumnName( i ), type );
        }
    }
    
    /**
     * True for any "?", or when "[" and "]" both appear anywhere in the text, in either order.
     */
    private boolean temParametro(String strFiltro)
    {
        return  temPlaceholder( strFiltro ) || temNamedParam( strFiltro );
    }
    
    private boolean temNamedParam( String strFiltro )
    {
        return strFiltro.indexOf( "[" ) > -1 && strFiltro.indexOf( "]" ) > -1;
    }

    private boolean temPlaceholder( String strFiltro )
    {
        return strFiltro.indexOf( "?" ) > -1;
    }

    /**
     * Maps JDBC column types to the evaluator's codes: NUMERIC with scale 0 gives "I" and
     * NUMERIC(10,2) gives "F"; DECIMAL, FLOAT and DOUBLE give "F"; INTEGER and SMALLINT give "I";
     * DATE and TIMESTAMP give "D"; any other type, BIGINT included, gives "S".
     */
    public static String getType( int columnType , int columnIndex, ResultSetMetaData metadata ) throws Exception
    {
    	String tipo = null;
		switch (columnType)
		{
			case Types.NUMERIC :
				tipo = (metadata.getScale( columnIndex ) == 0) ? "I" : "F";
				break;
			case Types.DECIMAL :
			case Types.FLOAT :
			case Types.DOUBLE :
				tipo = "F";
				break;
			case Types.INTEGER :
			case Types.SMALLINT :
				tipo = "I";
				break;
			case Types.DATE :
			case Types.TIMESTAMP :
				tipo = "D";
				break;
			default :
				tipo = "S";
		}

	    return tipo;
    }
    
    /**
     * The matcher keeps scanning the original text while the local filtro is cut after each match,
     * so indexOf always searches past what was already handled. ":T.VALOR: >= ?" gives name
     * "T.VALOR", description "T.VALOR >=" and the metadata type of "VALOR", the part after the
     * first dot. ":T.DTNEG: >= [DATINI]" gives name "DATINI", description "DATINI >=" and type "D"
     * from the DAT prefix. Any failure is rethrown with its message under a fixed error code.
     */
    private List<ParametrosEDI> getParametrosVariaveis( String filtro, Map<String, String> metadados, Set<String> namedParams ) throws Exception
    {
        List<ParametrosEDI> params = new ArrayList<ParametrosEDI>();
        Matcher matcher = paramNamePattern.matcher( filtro );
        while ( matcher.find() )
        {
        	if (StringUtils.isNotEmpty(matcher.group(1))) {
        		try {
        			String campo = matcher.group( 1 );
        			// The operator is the text between the marker and the next "?", with "("
        			// removed.
        			String sinal = filtro.substring( filtro.indexOf( campo ) + campo.length(), filtro.indexOf( "?" ) );
        			sinal = sinal.replace( "(", "" );
        			filtro = filtro.substring( filtro.indexOf( "?" ) + 1 );
        			String nome = campo.substring( campo.indexOf( ":" ) + 1, campo.lastIndexOf( ":" ) );
        			String descricao = nome + " " + sinal.trim();		
        			String tipo;
        			if(nome.indexOf( "." ) > -1){
        				String nomeCampo = nome.substring( nome.indexOf( "." ) + 1, nome.length() );
        				// The type is null when the metadata has no such column; ParametrosEDI
        				// keeps that null.
        				tipo = metadados.get( nomeCampo ); 
        			}
        			else {
        				tipo = metadados.get( nome );
        			} 
        			
        			ParametrosEDI param = new ParametrosEDI( nome, descricao, tipo );
        			params.add( param );
        		}
        		catch (Exception e)
        		{
        			throw SKError.registry( TSLevel.ERROR, "TIM_E01488", new Exception( "Erro ao processar parâmetros variáveis. Utilize o assistente de filtro e evite erros.\nErro: " + e.getMessage() ) );
        		}
        	} else if (StringUtils.isNotEmpty(matcher.group(2))) {
        		try {
        			String campo = matcher.group( 2 );
        			String sinal = "";
        			String beforeCampo = filtro.substring(0, filtro.indexOf(campo));        			
        			filtro = filtro.substring( filtro.indexOf( campo ) + campo.length(), filtro.length() );
        			if( beforeCampo.indexOf( ":" ) > -1 ) {
        				// The operator is the text after the last colon before the bracket, minus
        				// its final character, with "(" removed.
        				sinal = beforeCampo.substring( beforeCampo.lastIndexOf( ":" ) +1, beforeCampo.length() - 1 );
        				sinal = sinal.replace( "(", "" );
        			}
        			String nome = campo.substring( campo.indexOf( "[" ) + 1, campo.indexOf( "]" ) ).trim();
        			String descricao = nome + " " + sinal.trim();
        			if (!namedParams.contains(nome)) {
        				String tipo = "S";
        				// Types come from the name prefix: DAT or DTH give "D", INT gives "I", NUM
        				// gives "F", anything else "S".
        				if (nome.startsWith("DAT") || nome.startsWith("DTH")) {
        					tipo = "D";
        				} else if (nome.startsWith("INT")) {
        					tipo = "I";        					
        				} else if (nome.startsWith("NUM")) {
        					tipo = "F";
        				}
        				params.add(new ParametrosEDI(nome, descricao, tipo));
        				namedParams.add(nome);
        			}
        		}
        		catch (Exception e)
        		{
        			throw SKError.registry( TSLevel.ERROR, "TIM_E01487", new Exception( "Erro ao processar parâmetros nomeados.\nErro: " + e.getMessage() ) );
        		}
        	}
        }
        
        return params;
    }
    
    /**
     * Opening the output stream truncates zipFile, here the temp file, and each per-line file
     * becomes an entry named by its file name, copied in 1024-byte chunks.
     */
    private void ziparArquivos(File zipFile, ArrayList<File> arquivosPorLinha) throws IOException {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			byte[] buf = new byte[1024];
			
			Iterator<File> ite = arquivosPorLinha.iterator();
			while(ite.hasNext()) {
				File file = ite.next();
				FileInputStream in = null;
				try {
					in = new FileInputStream( file );
					out.putNextEntry(new ZipEntry(file.getName()));
					
					int len;
					while ((len = in.read( buf )) > 0) {
						out.write(buf, 0, len);
					}
					
					out.closeEntry();
				}
				finally {
					if (in != null) in.close();
				}
			}
		}
		finally {
			if (out != null) out.close();
		}
	}

	/**
	 * Column aliases are applied, then the result is evaluated and cast to String; a failure in
	 * either is rethrown with the raw expression. A name with no dot gets ".txt", e.g. "REM5"
	 * becomes "REM5.txt".
	 */
	private String avaliaNomeArquivo(String nomeArquivo) throws Exception {
		try
        {
            nomeArquivo = (String) avaliador.avalia( processarColunms( nomeArquivo ) );
        }
        catch (Exception e)
        {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01489", 
                    new Exception("Erro ao calcular a expressão: \"" + nomeArquivo
                            + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e)));
        }


        if (nomeArquivo.indexOf( "." ) == -1)
        {
            nomeArquivo = nomeArquivo = nomeArquivo + ".txt";
        }
		
		return nomeArquivo;
	}

	/**
	 * Creates one AnexoMensagem record, then one pending MSDFilaMensagem record per ";"-separated
	 * address, all pointing to that attachment's NUANEXO, with up to 3 send attempts and the
	 * layout title as subject. The size check reads file.length() even when bytes are given, so
	 * file must not be null. Given bytes are attached as "remessasEDI.zip"; otherwise the file is
	 * read whole under getNomeArquivo(). Empty segments, e.g. in "a@x;;b@y", still yield a queued
	 * record with an empty address.
	 */
	private void enviarArquivoPorEmail( String emails, File file, DynamicVO remessaVO, byte[] arquivoBytes ) throws Exception
    {
		String msg = "O Arquivo gerado pelo Intercâmbio Eletrônico de Dados (EDI) em " + TimeUtils.getNow("dd/MM/yyyy HH:mm") + " está em anexo.";
		
        DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance( "AnexoMensagem" );
        byte[] buf;
        if (file.length() > Integer.MAX_VALUE)
        {
            Exception ex = new Exception( String.format( "Arquivo gerado a partir do layout \"%d - %s\", muito grande para ser anexado.",
                    remessaVO.asBigDecimal( "CODIGO" ), remessaVO.asString( "TITULO" ) ) );
            throw SKError.registry( TSLevel.ERROR, "TIM_E00872", ex );
        }
        
        if (arquivoBytes == null) {
        	buf = new byte[(int) file.length()];
        	FileInputStream fi = new FileInputStream( file );
        	fi.read( buf );
        	fi.close();
        }
        else {
        	buf = arquivoBytes;
        }

        anexoMsgVO.setProperty( "NOMEARQUIVO", arquivoBytes == null ? getNomeArquivo() : "remessasEDI.zip" );
        anexoMsgVO.setProperty( "TIPO", arquivoBytes == null ? "application/pdf" : "application/zip"); 
        anexoMsgVO.setProperty( "ANEXO", buf );
        PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity( "AnexoMensagem", (EntityVO) anexoMsgVO );
        anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();

        for (String email : emails.split( ";" ))
        {
            MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance( "MSDFilaMensagem", MSDFilaMensagemVO.class );
            filaVO.setCODCON( BigDecimalUtil.ZERO_VALUE );
            filaVO.setCODMSG( null );
            filaVO.setSTATUS( "Pendente" );
            filaVO.setTIPOENVIO( "E" );
            filaVO.setMAXTENTENVIO( BigDecimalUtil.valueOf( 3 ) );
            filaVO.setMENSAGEM( msg.toCharArray() );
            filaVO.setASSUNTO( remessaVO.asString( "TITULO" ) );
            filaVO.setEMAIL( email.trim() );
            filaVO.setMIMETYPE( "text/html" );
            filaVO.setNUANEXO( anexoMsgVO.asBigDecimal( "NUANEXO" ) );
            dwfEntityFacade.createEntity( "MSDFilaMensagem", filaVO );
        }
    }

    private void enviarArquivoPorEmail( String emails, File file, DynamicVO remessaVO ) throws Exception
    {
    	enviarArquivoPorEmail(emails, file, remessaVO, null);
    }

    /**
     * Public entry for attaching bytes already prepared by the caller, such as a zip of several
     * remessas.
     */
    public void enviarPorEmail( String emails, File file, DynamicVO remessaOrigemVO, byte[] arquivoBytes ) throws Exception 
    {
    	enviarArquivoPorEmail(emails, file, remessaOrigemVO, arquivoBytes);
    }
    
    /**
     * Metodo utilizado nas telas do cadastro do formatador para registrar no avalidador os campos do banco de dados.
     * 
     * @param query - Query a ser executada no banco para buscar os campos configurados nela.
     * @throws Exception
     */
    public void setQueryAvalidador( String query ) throws Exception
    {
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            NativeSql sql = EntityFacadeFactoryW.newNativeSQL( jdbc );
            sql.appendSql( query );
            ResultSet rs = sql.executeQuery();

            avaliador.registryType( "Dados_Disp", rs.getMetaData(), true, camposCalculados );
        }
        finally
        {
            JdbcWrapper.closeSession( jdbc );
        }
    }

    /**
     * The zip name takes precedence once one-file-per-line mode has set it.
     */
    public String getNomeArquivo()
    {
    	if (StringUtils.getEmptyAsNull(nomeArquivoZip) != null) {
    		return nomeArquivoZip;
    	}
        return nomeArquivo;
    }

    /**
     * Each alias pass upper-cases the whole expression and then replaces the label used as a
     * regular expression, so a dot in a label matches any character; with no aliases the
     * expression is returned unchanged, case included.
     */
    private String processarColunms( String expressao ) throws Exception
    {
        for (Map.Entry<String, String> entry : mapAliases.entrySet())
        {
            expressao = expressao.toUpperCase().replaceAll( entry.getKey(), entry.getValue() );
        }

        return expressao;
    }

    /**
     * Items arrive sorted by SEQUENCIA: -2 items hold ";"-separated expressions whose evaluation
     * errors are printed and ignored, a -1 item must evaluate to a Boolean and false rejects the
     * row with null, and every other item yields one fixed-width field appended in order.
     */
    private String gerarLinha( Collection<DynamicVO> itensRemessa, ResultSet rs ) throws Exception
    {
        avaliador.instantiateType( "Dados_Disp", rs.getMetaData(), rs, camposCalculados );
        String strValor = "";
        Object valor = null;
        String campo = null;

        StringBuilder linha = new StringBuilder( 256 );
        // Compiled on every call; it matches expressions made only of ten or more digits.
        Pattern p = Pattern.compile( "^[0-9]{10,}$" );
        for (DynamicVO itemRemessaVO : itensRemessa)
        {
            // Processando campos auxiliares
            if (itemRemessaVO.asInt( "SEQUENCIA" ) == -2)
            {
                campo = StringUtils.getNullAsEmpty( itemRemessaVO.asString( "CAMPO" ) ).replaceAll( "&", "" );
                if (StringUtils.getEmptyAsNull( campo ) != null)
                {
                    for (String expressao : campo.split( ";" ))
                    {
                        try
                        {
                            avaliador.avalia( processarColunms( expressao ) );
                        }
                        catch (Exception ignore)
                        {
                        	ignore.printStackTrace();
                        }
                    }
                }
            }
            // processando linha de filtro
            else if (itemRemessaVO.asInt( "SEQUENCIA" ) == -1)
            {
                campo = StringUtils.getNullAsEmpty( itemRemessaVO.asString( "CAMPO" ) ).replaceAll( "&", "" );
                try
                {
                    valor = avaliador.avalia( processarColunms( campo.toUpperCase() ) );
                }
                catch (Exception e)
                {
                    throw SKError.registry( TSLevel.ERROR, "TIM_E01490", new Exception( "Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e) ) );
                }

                if (valor instanceof Boolean == false)
                {
                    Exception ex = new Exception( "O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: " + itemRemessaVO.asBigDecimal( "CODIGO" ) );
                    throw SKError.registry( TSLevel.ERROR, "TIM_E01491", ex );
                }

                boolean passou = ((Boolean) valor);
                if (!passou)
                {
                    return null;
                }
            }
            else
            {
                // algoritmo para corrigir campos
                campo = StringUtils.getNullAsEmpty( itemRemessaVO.asString( "CAMPO" ) );
                Matcher m = p.matcher( campo );
                // E.g. "12345678901" becomes "12345678901L" before it reaches the evaluator.
                if (m.matches()) // opção de corrigir campos numericos que tiveram perda
                {
                    // valores superiores a casa dos 9 bilhoes.
                    campo = campo + "L";
                }

                if ("FIMLINHATRIMRIGHT".equals( campo.toUpperCase() ))
                {
                    // Trailing whitespace is trimmed from the line built so far and CRLF appended,
                    // with no padding or truncation applied.
                    StringUtils.rtrim(linha);
                    linha.append("\r\n");
                    continue; 
                }

                try
                {
                    valor = avaliador.avalia( processarColunms( campo.toUpperCase() ) );
                }
                catch (Exception e)
                {
                    throw SKError.registry( TSLevel.ERROR, "TIM_E01490", new Exception( "Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e) ) );
                }

                // Numbers are rounded half-up to QTDDEC places and the dot removed, e.g. 12.345
                // with QTDDEC 2 gives "12.35" and then "1235"; a minus sign is kept.
                int qtdDecimais = itemRemessaVO.asInt( "QTDDEC" );
                if (valor == null)
                    strValor = "";
                else if (valor instanceof Number)
                    strValor = BigDecimalUtil.valueOf( valor.toString() ).setScale( qtdDecimais, BigDecimal.ROUND_HALF_UP ).toString().replace( ".", "" );
                else if (valor instanceof String)
                    strValor = preProcessaTexto( valor.toString() );
                else if (valor instanceof Date)
                    strValor = sdfddMMyyyy.format( valor );

                String tipo = itemRemessaVO.asString( "TIPO" );
                int tamanho = itemRemessaVO.asInt( "TAMANHO" );

                // TIPO found inside "A-C-F" pads zeros on the left (C, width 5, "42" gives
                // "00042"), TIPO "E" pads spaces on the right ("AB" width 4 gives "AB  "), and any
                // other TIPO pads spaces on the left.
                if (strValor.length() < tamanho)
                {
                    // Quando o valor for número ou data, preenche a esquerda com zeros
                    if ("A-C-F".indexOf( tipo ) > -1)
                    {
                        strValor = StringUtils.padl( strValor, tamanho, '0' );
                    }
                    // quando for texto preenche a direita com espaço
                    else if ("E".equals( tipo ))
                    {
                        strValor = StringUtils.padr( strValor, tamanho, ' ' );
                    }
                    else
                    {
                        strValor = StringUtils.padl( strValor, tamanho, ' ' );
                    }
                }
                else if (strValor.length() > tamanho && !"FIMLINHA".equals( campo.toUpperCase() ))
                    strValor = strValor.substring( 0, tamanho );

                linha.append( strValor );
            }
        }

        return linha.toString();
    }

    /**
     * Public fields registered as the evaluator's plain variables; getVariaveis leaves
     * FIMLINHATRIMRIGHT and _NUMREG null, since gerarLinha intercepts the first before evaluation
     * and gerarArquivo sets the second per row.
     */
    public static class VariaveisFormulaEDI
    {
        public String DATAVENCIMENTO;
        public String DATANEGOCIAÇÃO;
        public String DATAMOVIMENTO;
        public String FIMLINHA;
        public String FIMLINHATRIMRIGHT;
        public String DATAATUALPADRAO;
        public String HORAATUAL;
        public String DATAATUAL;
        public String DATE;
        public String MESATUAL;
        public String ANOATUAL;
        public String _NUMREG;
    }

    /**
     * One timestamp feeds every field so they agree; all date variables, DATAVENCIMENTO included,
     * hold today's date as ddMMyyyy, and FIMLINHA holds CRLF.
     */
    public VariaveisFormulaEDI getVariaveis() throws Exception
    {
        VariaveisFormulaEDI variaveis = new VariaveisFormulaEDI();
        Timestamp dataHoraAtual = new Timestamp( System.currentTimeMillis() );
        variaveis.HORAATUAL = sdfHHmmss.format( dataHoraAtual );
        variaveis.DATE = sdfddMMyyyy.format( dataHoraAtual );
        variaveis.MESATUAL = sdfMM.format( dataHoraAtual );
        variaveis.ANOATUAL = sdfYYYY.format( dataHoraAtual );
        variaveis.DATAATUALPADRAO = sdfddMMyyyy.format( dataHoraAtual );
        variaveis.DATAVENCIMENTO = sdfddMMyyyy.format( dataHoraAtual );
        variaveis.DATANEGOCIAÇÃO = sdfddMMyyyy.format( dataHoraAtual );
        variaveis.DATAMOVIMENTO = sdfddMMyyyy.format( dataHoraAtual );
        variaveis.FIMLINHA = "\r\n";
        variaveis.DATAATUAL = sdfddMMyyyy.format( dataHoraAtual );

        return variaveis;
    }

    /**
     * formatando campos do tipo, ex: 22/06/1990 vira 22061990.
     * 
     * @param value
     * @return
     */
    private String preProcessaTexto( String value )
    {
        // A two-digit year is kept as is, so "22/06/90" becomes "220690"; any other string, such
        // as "22-06-1990", is returned unchanged.
        Pattern p = Pattern.compile( "^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$" );
        Matcher m = p.matcher( value );
        if (m.matches())
        {
            value = m.group( 1 ) + m.group( 2 ) + m.group( 3 );
        }

        return value;
    }

    /**
     * Metodo principal para se montar a query principal que traz os registros baseados na atraves da remessa.
     * 
     * @param remessaVO
     * @return
     */
    public static String montarQueryFromRemessaVO( DynamicVO remessaVO )
    {
        StringBuffer strQuery = new StringBuffer();

        // tratando comando select, onde ficam os campos que deverão ser selecionados.
        strQuery.append( remessaVO.asString( "COMSELECT" ) );

        // montando cláusula where, através dos campos definidos para o filtro
        String strFiltro = montaFiltro( remessaVO );
        if (StringUtils.getEmptyAsNull( strFiltro ) != null)
        {
            if (strQuery.toString().toUpperCase().indexOf( "WHERE" ) == -1)
            {
                strQuery.append( " WHERE " );
            }
            else
            {
                strQuery.append( " AND " );
            }

            strQuery.append( " " + strFiltro );
        }

        if (StringUtils.getEmptyAsNull( remessaVO.asString( "COMGROUPBY" ) ) != null)
        {
            if (remessaVO.asString( "COMGROUPBY" ).toUpperCase().indexOf( "GROUP BY" ) == -1)
            {
                strQuery.append( " GROUP BY " );
            }

            strQuery.append( " " + remessaVO.asString( "COMGROUPBY" ) );
        }

        if (StringUtils.getEmptyAsNull( remessaVO.asString( "COMHAVING" ) ) != null)
        {
            if (remessaVO.asString( "COMHAVING" ).toUpperCase().indexOf( "HAVING" ) == -1)
            {
                strQuery.append( " HAVING " );
            }

            strQuery.append( " " + remessaVO.asString( "COMHAVING" ) );
        }

        if (StringUtils.getEmptyAsNull( remessaVO.asString( "COMORDERBY" ) ) != null)
        {
            if (remessaVO.asString( "COMORDERBY" ).toUpperCase().indexOf( "ORDER BY" ) == -1)
            {
                strQuery.append( " ORDER BY " );
            }

            strQuery.append( " " + remessaVO.asString( "COMORDERBY" ) );
        }

        String result = strQuery.toString();
        result = result.replaceAll(":DAT(\\d+)(?=(?:[^']*+'[^']*+')*+[^']*+$)", "__DAT$1");
        result = result.replaceAll(":(?=(?:[^']*+'[^']*+')*+[^']*+$)", ""); // remove os ':' restantes fora de literais
        return result;
    }

    /**
     * Turns ".E."/".e." into AND and ".OU."/".ou." into OR, "'NAO'"/"'SIM'" into "'N'"/"'S'", and
     * line breaks into spaces, then trims one leading and one trailing connective, e.g. ".E. A = 1
     * .E." gives "A = 1"; mixed-case forms such as ".Ou." are not converted.
     */
    private static String montaFiltro( DynamicVO remessaVO )
    {
        // convertendo os operadores do filtro para SQL
        String strFiltro = StringUtils.getNullAsEmpty( remessaVO.asString( "FILTRO" ) );
        strFiltro = StringUtils.replaceString( strFiltro, ".E.", " AND " );
        strFiltro = StringUtils.replaceString( strFiltro, ".e.", " AND " );

        strFiltro = StringUtils.replaceString( strFiltro, ".OU.", " OR " );
        strFiltro = StringUtils.replaceString( strFiltro, ".ou.", " OR " );

        strFiltro = StringUtils.replaceString( strFiltro, "'NAO'", "'N'" );
        strFiltro = StringUtils.replaceString( strFiltro, "'SIM'", "'S'" );

        strFiltro = StringUtils.replaceString( strFiltro, "\r", " " );
        strFiltro = StringUtils.replaceString( strFiltro, "\n", " " );

        strFiltro = strFiltro.toString().trim();
        if (strFiltro.startsWith( "AND " ))
        {
            strFiltro = strFiltro.substring( "AND ".length() ).trim();
        }

        if (strFiltro.startsWith( "OR " ))
        {
            strFiltro = strFiltro.substring( "OR ".length() ).trim();
        }

        if (strFiltro.endsWith( " AND" ))
        {
            strFiltro = strFiltro.substring( 0, strFiltro.length() - " AND".length() ).trim();
        }

        if (strFiltro.endsWith( " OR" ))
        {
            strFiltro = strFiltro.substring( 0, strFiltro.length() - " OR".length() ).trim();
        }

        return strFiltro;
    }

    /**
     * One output line with the code of the sub-layout that produced it, used to decide which lines
     * renumbering touches.
     */
    private class DataRow implements Comparable<DataRow>
    {
        private String       linha;
        private BigDecimal  codEstrutura;
        
        public DataRow( String linha, BigDecimal codEstrutura )
        {
            this.linha = linha;
            this.codEstrutura = codEstrutura;
        }

        public int compareTo( DataRow o )
        {
            return this.linha.compareTo( o.linha );
        }
    }

    /**
     * startPos is the 1-based first column of the _NUMREG field, campoVO the first such field
     * found, and the set holds the codes of sub-layouts whose lines get renumbered.
     */
    private class DadosCampoNumReg
    {
        int             startPos;
        DynamicVO    campoVO;
        Set<BigDecimal> utilizaNumeracaoRegistros = new HashSet<BigDecimal>();
    }
    
    /**
     * Describes one variable parameter for input: nome is the field or bracketed name, descricao
     * adds the operator, and tipo is "S", "I", "F", "D" or null; toString gives e.g.
     * "[DATINI:DATINI >=]".
     */
    public static class ParametrosEDI{    	
    	private String nome;
    	private String descricao;
    	private String tipo;
    	
    	public ParametrosEDI( String nome, String descricao, String tipo )
    	{
    		this.nome = nome;
    		this.descricao = descricao;
    		this.tipo = tipo;
    	}
    	
    	public String getNome()
    	{
			return nome;
		}
    	
    	public String getDescricao()
    	{
			return descricao;
		}
    	
    	public String getTipo()
    	{
			return tipo;
		}
    	
    	public String toString()
    	{
    		return "["+nome+":"+descricao+"]";
    	}
    }
}
