/*
 * Settles a repasse financial record for its full VLRDESDOB without a bank movement, choosing the
 * settlement operation type from its RECDESP sign. It then reloads the record and creates an
 * opposite-sign copy that is already settled and points back through NUDEV. Both operation-type
 * codes are read from the "mge.tim" parameters when the object is built: one by the field
 * initializer, the other by the constructor. The method returns the NUFIN that the copy's VO holds
 * after createEntity.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CompensarRepasse {

    /**
     * One facade per instance, used both to reload the settled record and to create its
     * counterpart.
     */
    private EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

    /**
     * Operation type for settling receivables (RECDESP +1); paramTopBaiDesCom below is the one for
     * payables (RECDESP -1).
     */
    private BigDecimal paramTopBaiRecCom;
    private BigDecimal paramTopBaiDesCom = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtopbaidescom");

    public CompensarRepasse() throws Exception {
        this.paramTopBaiRecCom = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtopbaireccom");
    }

    /**
     * Expects NUFIN, VLRDESDOB and RECDESP on repasseVO, and a current ServiceContext with an
     * authenticated user, because the user ID is read from it twice.
     */
    public BigDecimal compensarBaixarRepasse(DynamicVO repasseVO) throws Exception, MGEModelException {
        BigDecimal codigoUsuario = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
        BaixaHelper baixaHelper = new BaixaHelper(repasseVO.asBigDecimal("NUFIN"), codigoUsuario);
        // The settlement is booked without generating a bank movement, and the counterpart's NUBCO
        // is cleared to match.
        baixaHelper.setIncluirMovimentoBancario(false);
        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(TimeUtils.getNow(), false, false);
        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
        // The whole VLRDESDOB is used as the settlement, total and pending value, all passed as
        // double. BigDecimal precision is lost here beyond what a double holds.
        valoresBaixa.setVlrBaixa(repasseVO.asBigDecimal("VLRDESDOB").doubleValue());
        valoresBaixa.setVlrTotal(repasseVO.asBigDecimal("VLRDESDOB").doubleValue());
        dadosBaixa.getDadosPendencia().setVlrTotal(repasseVO.asBigDecimal("VLRDESDOB").doubleValue());
        dadosBaixa.getDescisaoBaixa().setDescisao(1);
        // The devolution number points the settlement at the record being settled.
        dadosBaixa.getDadosAdicionais().setNumeroDevolucao(repasseVO.asBigDecimal("NUFIN"));
        // Only +1 and -1 set an operation type; any other RECDESP keeps whatever montaDadosBaixa
        // put in the additional data.
        if(repasseVO.asInt("RECDESP") == +1){
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(this.paramTopBaiRecCom);
        }else if(repasseVO.asInt("RECDESP") == -1){
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(this.paramTopBaiDesCom);
        }
        baixaHelper.baixar(dadosBaixa);
        baixaHelper.getNumeroPendencia();

        // FINANCEIRO INVERSO
        repasseVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", repasseVO.asBigDecimal("NUFIN"));
        BigDecimal codUsuario = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
        DynamicVO newFinVO = ComercialUtils.duplicar("Financeiro", repasseVO);
        Timestamp dhBaixa = TimeUtils.getNow();
        // Inverts the sign. A payable with RECDESP -1 yields a receivable copy (+1) using
        // paramTopBaiRecCom. Any result other than +1, including 0, falls to paramTopBaiDesCom.
        int recDesp = repasseVO.asInt("RECDESP") * -1;
        BigDecimal codTopBaixa;
        if(recDesp == +1){
            codTopBaixa = this.paramTopBaiRecCom;
        }else{
            codTopBaixa = this.paramTopBaiDesCom;
        }
        // Both the primary key and NUFIN are cleared so that createEntity treats the duplicate as
        // a new row and not as the original.
        newFinVO.setPrimaryKey(null);
        newFinVO.setProperty("NUFIN", null);
        newFinVO.setProperty("RECDESP", new BigDecimal(recDesp));
        newFinVO.setProperty("NUDEV", repasseVO.asBigDecimal("NUFIN"));
        newFinVO.setProperty("CODTIPOPERBAIXA", codTopBaixa);
        // The copy is created already settled: same amount as the original's settlement, settled
        // now by the current user. The same timestamp is also used for DTALTER.
        newFinVO.setProperty("VLRBAIXA", repasseVO.asBigDecimal("VLRBAIXA"));
        newFinVO.setProperty("DHBAIXA", dhBaixa);
        newFinVO.setProperty("CODUSUBAIXA", codUsuario);
        newFinVO.setProperty("NUBCO", null);
        newFinVO.setProperty("BASEICMS", BigDecimal.ZERO);
        newFinVO.setProperty("ALIQICMS", BigDecimal.ZERO);
        newFinVO.setProperty("DTALTER", dhBaixa);
        // The copy drops every property, contract, negotiation and repasse link. The "N" flags and
        // zeroed contract amounts keep it out of the rental-specific fields of the original.
        newFinVO.setProperty("TIMIMOVEL", null);
        newFinVO.setProperty("TIMDTIMPBOL", null);
        newFinVO.setProperty("TIMDHBAIXA", null);
        newFinVO.setProperty("TIMDATADEJUR", null);
        newFinVO.setProperty("TIMCONTRATOLOC", null);
        newFinVO.setProperty("TIMCONTRATOADM", null);
        newFinVO.setProperty("TIMNEGOCIACAO", null);
        newFinVO.setProperty("TIMVENDAIMV", null);
        newFinVO.setProperty("TIMRENEGIMV", null);
        newFinVO.setProperty("TIMCONTAREP", null);
        newFinVO.setProperty("TIMVLRALUGUEL", null);
        newFinVO.setProperty("TIMNOMEADVOGADO", null);
        newFinVO.setProperty("TIMORIGEM", null);
        newFinVO.setProperty("TIMORIGRENEG", "N");
        newFinVO.setProperty("TIMDHGERREPASSE", null);
        newFinVO.setProperty("TIMDHGERREPPARCIAL", null);
        newFinVO.setProperty("TIMDTREPASSE", null);
        newFinVO.setProperty("TIMDTREPPARCIAL", null);
        newFinVO.setProperty("TIMFECHAMENTO", null);
        newFinVO.setProperty("TIMFECHAMENTOALU", null);
        newFinVO.setProperty("TIMFINGARANTORIG", null);
        newFinVO.setProperty("TIMRESCISAOLOC", null);
        newFinVO.setProperty("TIMREPPARCIAL", "N");
        newFinVO.setProperty("TIMTXADMGERALU", "N");
        newFinVO.setProperty("TIMVLRAMORTCONTRATO", BigDecimal.ZERO);
        newFinVO.setProperty("TIMVLRCORRMONET", BigDecimal.ZERO);
        newFinVO.setProperty("TIMVLRJUROCONTRATO", BigDecimal.ZERO);
        this.dwfFacade.createEntity("Financeiro", (EntityVO) newFinVO);
        return newFinVO.asBigDecimal("NUFIN");
    }

}
