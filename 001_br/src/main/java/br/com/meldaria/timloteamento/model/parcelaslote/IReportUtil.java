/*
 * Computes and memoizes per-installment figures keyed by the installment number: principal,
 * present value as of today, interest, fine, monetary correction and descapitalization interest.
 * The constructor loads the contract once and builds both correctors and the descapitalizer, all
 * anchored at the construction date. getVlrPresente is where the computation happens, and it fills
 * several caches in one pass. The other component getters only read their cache and fall back to
 * calling it, so a component that its branch never stores comes back as null. The caches are
 * TreeMaps with no locking and no eviction.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.DescaptalizadorPrice;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

public class IReportUtil {
    private EntityFacadeW dwf = EntityFacadeW.newDWF();
    private CorretorParcelaNormalHelper corretorNormal;
    private CorretorParcelaHelper corretor;
    private DescaptalizadorPrice descaptalizador;

    /**
     * Every cache is keyed by nufin.intValue(), which drops any fractional part. Values stay as
     * first computed for the life of the instance.
     */
    private Map<Integer, BigDecimal> cacheVlrPrincipal = new TreeMap<>();
    private Map<Integer, BigDecimal> cacheVlrPresente = new TreeMap<>();
    private Map<Integer, BigDecimal> cacheVlrJuro = new TreeMap<>();
    private Map<Integer, BigDecimal> cacheVlrMulta = new TreeMap<>();
    private Map<Integer, BigDecimal> cacheVlrCorrMonet = new TreeMap<>();
    private Map<Integer, BigDecimal> cacheVlrJuroDescap = new TreeMap<>();

    public IReportUtil(BigDecimal ltvcodigo) throws Exception {
        DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", ltvcodigo);
        Timestamp dtBaseReneg = TimTimeUtils.getNowDate();
        corretorNormal = new CorretorParcelaNormalHelper(dtBaseReneg, dtBaseReneg);
        corretor = new CorretorParcelaHelper(new ContratoVO(contratoVO), dtBaseReneg);
        // LTVMAISJUROS is treated as a percentage and divided by 100 at scale 64, so 12 becomes
        // 0.12, and a missing value becomes zero. carregarConfig runs here, before any
        // descaptalizar call.
        descaptalizador = new DescaptalizadorPrice(dtBaseReneg, BigDecimalUtil.divide(contratoVO.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100), 64));
        descaptalizador.carregarConfig();
    }

    public BigDecimal getVlrPrincipal(BigDecimal nufin) throws Exception {
        BigDecimal vlrPrincipal = cacheVlrPrincipal.get(nufin.intValue());
        if( vlrPrincipal == null ){
            ParcelaFinancInfo parcelaInfo = new ParcelaFinancInfo(nufin);
            vlrPrincipal = parcelaInfo.buscarValorPrincipal();
            cacheVlrPrincipal.put(nufin.intValue(), vlrPrincipal);
        }
        return vlrPrincipal;
    }

    public BigDecimal getVlrPresente(BigDecimal nufin) throws Exception {
        BigDecimal vlrPresente = cacheVlrPresente.get(nufin.intValue());
        if( vlrPresente == null ){
            Timestamp dtBaseReneg = TimTimeUtils.getNowDate();
            DynamicVO finVO = dwf.findByPK("Financeiro", nufin);
            // Both the loaded record and the ParcelaVO get today as the due date, so the
            // correction is computed as if the installment fell due today.
            finVO.setProperty("DTVENC", dtBaseReneg);
            ParcelaVO parcelaVO = new ParcelaVO(finVO);
            parcelaVO.setDtVenc(dtBaseReneg);

            // Origins contained in this hyphen-separated list are valued from their detail rows.
            // Any other origin goes through the normal corrector on the Financeiro record.
            if( StringUtilsImob.safeContains("FI-PI-PD-PC-EN-AR", parcelaVO.getTimOrigem()) ){
                vlrPresente = getVlrPrincipal(nufin);
                BigDecimal vlrPrincipal = vlrPresente;
                // The detail-based principal replaces the stored VLRDESDOB as the corrector's
                // starting amount.
                parcelaVO.setVlrDesdob(vlrPresente);
                CorretorParcelaHelper.Result result = corretor.corrigir(parcelaVO, dtBaseReneg);
                if( result.isReajuste() ){
                    if( result.isReajustePrice() ){
                        // Price case: the correction is added, then the total is descapitalized
                        // from the original due date, and the difference is cached. For example,
                        // 1000 plus 50 gives 1050, and a descapitalized 980 caches -70.
                        BigDecimal vlrDesdobCorrigido = vlrPresente.add(result.getReajuste().getCorrecaoTotal());
                        vlrPresente = descaptalizador.descaptalizar(parcelaVO.getDtVencInic(), vlrDesdobCorrigido);
                        BigDecimal vlrJuroDescap = vlrPresente.subtract(vlrDesdobCorrigido);

                        cacheVlrCorrMonet.put(nufin.intValue(), result.getPrice().getCorrecaoTotal());
                        cacheVlrJuroDescap.put(nufin.intValue(), vlrJuroDescap);
                    } else if( result.isReajusteGradiente() ){
                        vlrPresente = vlrPresente.add(result.getReajuste().getCorrecaoTotal());

                        cacheVlrCorrMonet.put(nufin.intValue(), result.getGradiente().getCorrecao());
                        cacheVlrJuroDescap.put(nufin.intValue(), result.getGradiente().getJuro());
                    }
                }
                if( result.isCorrecaoAtraso() ){
                    // Late payment recomputes from the principal, replacing any adjusted value and
                    // the cached correction. For example, 1000 + 20 correction + 20 fine + 10
                    // interest gives 1050, and 30 is cached as interest because interest and
                    // correction are combined.
                    vlrPresente = vlrPrincipal.add(result.getAtraso().getCorrMonetaria()).add(result.getAtraso().getMulta()).add(result.getAtraso().getJuro());

                    cacheVlrJuro.put(nufin.intValue(), result.getAtraso().getJuro().add(result.getAtraso().getCorrMonetaria()) );
                    cacheVlrMulta.put(nufin.intValue(), result.getAtraso().getMulta());
                    cacheVlrCorrMonet.put(nufin.intValue(), result.getAtraso().getCorrMonetaria());
                }

                cacheVlrPresente.put(nufin.intValue(), vlrPresente);
            } else {
                // The corrector updates finVO in place, so VLRJURO and VLRMULTA are read after
                // correction, with zero when absent. This branch caches no correction or
                // descapitalization interest, so those getters return null.
                corretorNormal.corrigir(finVO, dtBaseReneg);
                vlrPresente = corretorNormal.getVlrLiquido(finVO);
                cacheVlrPresente.put(nufin.intValue(), vlrPresente);

                cacheVlrJuro.put(nufin.intValue(), finVO.asBigDecimalOrZero("VLRJURO"));
                cacheVlrMulta.put(nufin.intValue(), finVO.asBigDecimalOrZero("VLRMULTA"));
            }
        }
        return vlrPresente;
    }

    /**
     * Returns null when getVlrPresente stored no interest, as on the detail-based path without
     * late correction.
     */
    public BigDecimal getVlrJuro(BigDecimal nufin) throws Exception {
        BigDecimal vlrJuro = cacheVlrJuro.get(nufin.intValue());
        if( vlrJuro == null ){
            getVlrPresente(nufin);
            vlrJuro = cacheVlrJuro.get(nufin.intValue());
        }
        return vlrJuro;
    }

    public BigDecimal getVlrMulta(BigDecimal nufin) throws Exception {
        BigDecimal vlrMulta = cacheVlrMulta.get(nufin.intValue());
        if( vlrMulta == null ){
            getVlrPresente(nufin);
            vlrMulta = cacheVlrMulta.get(nufin.intValue());
        }
        return vlrMulta;
    }

    public BigDecimal getVlrCorrMonet(BigDecimal nufin) throws Exception {
        BigDecimal vlrCorrMonet = cacheVlrCorrMonet.get(nufin.intValue());
        if( vlrCorrMonet == null ){
            getVlrPresente(nufin);
            vlrCorrMonet = cacheVlrCorrMonet.get(nufin.intValue());
        }
        return vlrCorrMonet;
    }

    public BigDecimal getVlrJuroDescap(BigDecimal nufin) throws Exception {
        BigDecimal vlrJuroDescap = cacheVlrJuroDescap.get(nufin.intValue());
        if( vlrJuroDescap == null ){
            getVlrPresente(nufin);
            vlrJuroDescap = cacheVlrJuroDescap.get(nufin.intValue());
        }
        return vlrJuroDescap;
    }
}
