/*
 * Clears the slip-print data on a negotiation's financial records when a service request asks for
 * it: print date, registration number, NOSSONUM, barcode and digitable line. Only records due on
 * or after the database's current date, within an installment range, are changed. The constructor
 * reads the contract, negotiation and range from the request's params element. cancelar opens a
 * session, creates the facade that buscarParcelasAbertas depends on, and writes each cleared
 * record back. It then adds a mensagem element to the response.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

public class CancelaImpressoesNegociacaoHelper {
    private EntityFacade                dwfFacade;
    private JapeSession.SessionHandle   hnd;
    private BigDecimal                  codContratoLocacao;
    private BigDecimal                  codNegociacao;
    private BigDecimal                  parcelaIni;
    private BigDecimal                  parcelaFim;

    private ServiceContext              ctx;

    public CancelaImpressoesNegociacaoHelper(ServiceContext ctx) throws Exception {
        this.ctx = ctx;

        Element params = ctx.getRequestBody().getChild("params");
        // contratoLocacao and contador are required, because a missing attribute makes the
        // BigDecimal constructor throw; parcelaIni and parcelaFim may be absent.
        codContratoLocacao = new BigDecimal(params.getAttributeValue("contratoLocacao"));
        codNegociacao = new BigDecimal(params.getAttributeValue("contador"));
        parcelaIni = XMLUtils.getAttributeAsBigDecimal(params, "parcelaIni");
        parcelaFim = XMLUtils.getAttributeAsBigDecimal(params, "parcelaFim");

    }

    public void cancelar() throws Exception {
        try {
            hnd = JapeSession.open();
            dwfFacade = EntityFacadeFactoryW.newEntityFacade();

            for (PersistentLocalEntity parcelaEntity : buscarParcelasAbertas()) {
                DynamicVO parcelaVO = (DynamicVO) parcelaEntity.getValueObject();
                parcelaVO.setProperty("TIMDTIMPBOL", null);
                parcelaVO.setProperty("TIMNUMREG", null);
                parcelaVO.setProperty("NOSSONUM", null);
                parcelaVO.setProperty("CODBARRA", null);
                parcelaVO.setProperty("LINHADIGITAVEL", null);

                // The edited value object is written back to its entity so that the cleared fields
                // are stored.
                parcelaEntity.setValueObject((EntityVO)parcelaVO);
            }

            // The INCLU message is added even when no record matched.
            XMLUtils.addContentElement(ctx.getBodyElement(), "mensagem", "INCLU");
        } finally {
            JapeSession.close(hnd);
        }
    }

    private Collection<PersistentLocalEntity> buscarParcelasAbertas() throws Exception {
        Object[] parmsWhere = null;

        StringBuilder whereSB = new StringBuilder("this.TIMCONTRATOLOC = ? ");
                      whereSB.append("\t\t\t\t\t\t\tAND this.TIMNEGOCIACAO = ? ");
                      // Only records due on or after SYSDATE qualify; payment state is not
                      // checked.
                      whereSB.append("\t\t\t   \t\t\t\tAND this.DTVENCINIC >= SYSDATE ");
                      whereSB.append("\t\t\t\t\t\t\tAND this.TIMPARCELA >= ?  ");
                      
        // The upper bound is added only when parcelaFim is given, and a missing parcelaIni counts
        // as zero. For example, parcelaIni 3 with no parcelaFim selects installment 3 and every
        // later one.
        if (parcelaFim != null) {
            whereSB.append("\t\t\t\t\t\tAND this.TIMPARCELA <= ? ");
            parmsWhere = new Object[]{codContratoLocacao, codNegociacao, BigDecimalUtil.getValueOrZero(parcelaIni), parcelaFim};
        } else {
            parmsWhere = new Object[]{codContratoLocacao, codNegociacao, BigDecimalUtil.getValueOrZero(parcelaIni)};
        }

        // The translated buffer is reassigned, and that text, not the original, is given to the
        // finder.
        whereSB = MacroTranslator.translate(whereSB);

        FinderWrapper finder = new FinderWrapper("Financeiro", whereSB.toString(), parmsWhere);

        return dwfFacade.findByDynamicFinder(finder);
    }

}
