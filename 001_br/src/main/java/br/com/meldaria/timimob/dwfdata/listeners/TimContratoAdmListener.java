/*
 * Enforces the life-cycle rules of administration contracts (TimContratoAdm) as a persistence
 * listener: before each insert, update and delete it validates the record, derives the ADMESTAGIO
 * stage from the release date and the two vacancy dates, and pushes matching changes onto the
 * linked TimImovel. Insert clears the release date, so a new contract starts in stage C. An update
 * that fills the release date activates the contract (A) after permission, owner, checklist and
 * duplicate-contract checks, and later vacancy dates move it to L, V or B. The JapeSession
 * property TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC, read at several points, makes activation only
 * repoint the property's contract fields and makes a full close leave the property's stage alone.
 * Delete is allowed only in stages C and B, and it clears any property pointer that still names
 * the contract.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthorizationHelper;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.IResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Holds no per-event state: every hook reads and writes the event's value object, so the only
 * fields are column-name constants.
 */
public class TimContratoAdmListener extends PersistenceEventAdapter {
    private static final long serialVersionUID = 1L;
    /* Campos */
    private static final String ADMNUCONTRATO = "ADMNUCONTRATO";
    /**
     * Closing date for the rental side (read as dtBaixaLoc); ajustaEstagioBaixa uses this date and
     * ADMDATADESOCUPADOVENDA, when newly filled, to pick the closing stage.
     */
    private static final String ADMDATADESOCUPADO = "ADMDATADESOCUPADO";
    private static final String ADMDATADESOCUPADOVENDA = "ADMDATADESOCUPADOVENDA";
    /**
     * Stage code: C before release, A on activation, L or V when one side of a two-sided contract
     * is closed, and B when it is fully closed.
     */
    private static final String ADMESTAGIO = "ADMESTAGIO";
    /**
     * Release date; its change from empty to filled activates the contract, and once filled it
     * can't be emptied again (see permiteAlterar).
     */
    private static final String ADMDATALIBERACAO = "ADMDATALIBERACAO";
    private static final String ADMIMOVEL = "ADMIMOVEL";

    /**
     * Flags that hold "S" when the contract covers sale (ADMVENDA) or rental (ADMLOCACAO); any
     * other value, null included, counts as not covered.
     */
    private static final String ADMVENDA = "ADMVENDA";
    private static final String ADMLOCACAO = "ADMLOCACAO";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        // Clearing the release date first means ajustarEstagio sets stage C on insert and never
        // reaches the activation path, whatever the caller sent.
        vo.setProperty(ADMDATALIBERACAO, null);
        ajustarEstagio(vo, null);
        verificaObrigatorios(vo, event);
        this.verificaTipoTxAdm(vo);
        this.verificaTxInterm(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        final ModifingFields modFields = event.getModifingFields();
        // Runs before permiteAlterar, so any property updates made during activation happen before
        // the change rules are checked.
        ajustarEstagio(vo, modFields);
        verificaObrigatorios(vo, event);
        permiteAlterar(ModifingFieldsTrigger.forUpdate(vo, modFields));
        // Timestamp of the last change, taken from the server clock on every update.
        vo.setProperty("ADMDHALTER", new Timestamp(System.currentTimeMillis()));

        // The user is stamped only when a service context with authentication exists; otherwise
        // ADMUSUARIO keeps whatever the record already holds.
        final ServiceContext ctx = ServiceContext.getCurrent();
        if (null != ctx) {
            final AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
            if (null != auth) {
                vo.setProperty("ADMUSUARIO", auth.getUserID());
            }
        }

        this.verificaTipoTxAdm(vo);
        this.verificaTxInterm(vo);
        // Flags the modified-field set to be reevaluated after all the property writes made in
        // this hook.
        modFields.setReavaliate(true);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        // Only unreleased (C) or fully closed (B) contracts can be deleted; a null stage is
        // rejected too, and the message lists the labels of A, L and V.
        if (!"C".equals(vo.asString(ADMESTAGIO)) && !"B".equals(vo.asString(ADMESTAGIO))) {
            final EntityMetadata meta = new EntityMetadata("TimContratoAdm");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01113", new MGEModelException(
                    "Não é possível deletar contratos de administração " + meta.getFieldOptionLabel(ADMESTAGIO, "A") + ", "
                            + meta.getFieldOptionLabel(ADMESTAGIO, "L") + " ou " + meta.getFieldOptionLabel(ADMESTAGIO, "V")));
        }
        // Passing null puts atualizarContratoAdm in clearing mode, so the property no longer
        // points at the deleted contract.
        atualizarContratoAdm(vo, null);
    }

    /**
     * Enforces two rules. The property can't be swapped when the previous stage is found inside
     * "A-L-V", which covers A, L and V. A release date that was set can't be cleared. For example,
     * old stage C with a new ADMIMOVEL passes, while old stage L throws TIM_E01114.
     */
    private void permiteAlterar(ModifingFieldsTrigger timModFields) throws Exception {
        if (timModFields.isModifing(ADMIMOVEL) && "A-L-V".indexOf((String) timModFields.getOldValue(ADMESTAGIO)) > -1) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01114",
                    new MGEModelException("Não é permitido alterar o imóvel de um contrato de administração já ativado."));
        } else if (timModFields.getOldValue(ADMDATALIBERACAO) != null && timModFields.getNewValue(ADMDATALIBERACAO) == null) {
            EntityMetadata meta = new EntityMetadata("TimContratoAdm");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01115",
                    new MGEModelException("Não é permitido alterar o campo \"" + meta.getFieldLabel(ADMDATALIBERACAO) + "\" para vazio."));
        }
    }

    /**
     * Works on the linked TimImovel in two modes. With a null nuContrato it clears IMVULTADM and
     * IMVULTADMVENDA wherever they still equal this contract's number; a null field reads as zero
     * and does not match a nonzero number. With a number it writes that number into IMVULTADM when
     * rental is on and into IMVULTADMVENDA when sale is on. Example: deleting contract 57 on a
     * property with IMVULTADM 57 and IMVULTADMVENDA 60 nulls only IMVULTADM.
     */
    private void atualizarContratoAdm(DynamicVO vo, BigDecimal nuContrato) throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();
        WrapperVO imovelVO = dwf.findByPK("TimImovel", new Object[]{vo.asBigDecimal(ADMIMOVEL)});
        if (null == nuContrato ? imovelVO.asBigDecimalOrZero("IMVULTADM").compareTo(vo.asBigDecimal(ADMNUCONTRATO)) == 0 : "S".equals(vo.asString(ADMLOCACAO))) {
            imovelVO.setProperty("IMVULTADM", nuContrato);
        }
        if (null == nuContrato ? imovelVO.asBigDecimalOrZero("IMVULTADMVENDA").compareTo(vo.asBigDecimal(ADMNUCONTRATO)) == 0 : "S".equals(vo.asString(ADMVENDA))) {
            imovelVO.setProperty("IMVULTADMVENDA", nuContrato);
        }
        // Persisted in both modes, even when neither field changed.
        imovelVO.persist();
    }

    /**
     * Derives the stage from the release date. No release date forces C. A release date whose old
     * value is null activates the contract: it sets stage A, runs the activation checks, updates
     * the property, then runs the closing logic in case vacancy dates arrive in the same save. A
     * release date that was already set only runs the closing logic. On insert modifFields is
     * null, so the old value is taken as null.
     */
    private void ajustarEstagio(DynamicVO vo, ModifingFields modifFields) throws Exception {
        final Timestamp dtLiberacao = vo.asTimestamp("ADMDATALIBERACAO");
        Timestamp dtLiberacaoOld = null;

        if (modifFields != null) {
            dtLiberacaoOld = (Timestamp) modifFields.getOldValue("ADMDATALIBERACAO");
        }

        // With no release date and the stage already C nothing changes, so saving a C record again
        // leaves it as is.
        if (dtLiberacao == null && !"C".equals(vo.asString("ADMESTAGIO"))) {
            vo.setProperty("ADMESTAGIO", "C");
        } else if ((dtLiberacao != null) && (dtLiberacaoOld == null)) {
            vo.setProperty("ADMESTAGIO", "A");
            // Runs before any property write, so a failed permission, owner or checklist check
            // stops activation before TimImovel is touched.
            requisitarNaAtivacao(vo);
            // With the swap session flag set, only the property's contract pointers are set;
            // otherwise dispobilizaImovel also moves the property to stage DI.
            if (JapeSession.getPropertyAsBoolean("TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC", false)) {
                atualizarContratoAdm(vo, vo.asBigDecimal(ADMNUCONTRATO));
            } else {
                dispobilizaImovel(vo);
            }
            ajustaEstagioBaixa(vo, modifFields, dtLiberacaoOld);
        } else if (dtLiberacao != null) {
            ajustaEstagioBaixa(vo, modifFields, dtLiberacaoOld);
        }
    }

    /**
     * A vacancy date counts as newly closed when it is filled now and was empty before. For a
     * contract covering both sides, closing the sale first gives L, closing the rental first gives
     * V, and the second closing, or both closings at once, gives B. A one-sided contract goes
     * straight to B when its side closes. If no date was newly filled, the stage is kept.
     */
    private void ajustaEstagioBaixa(DynamicVO vo, ModifingFields modifFields, Timestamp dtLiberacao) throws Exception {
        boolean ehVenda = "S".equals(vo.asString("ADMVENDA"));
        boolean ehLocacao = "S".equals(vo.asString("ADMLOCACAO"));
        Timestamp dtBaixaVen = vo.asTimestamp(ADMDATADESOCUPADOVENDA);
        Timestamp dtBaixaVenOld = null;
        Timestamp dtBaixaLoc = vo.asTimestamp(ADMDATADESOCUPADO);
        Timestamp dtBaixaLocOld = null;

        if (modifFields != null) {
            dtBaixaVenOld = (Timestamp) modifFields.getOldValue(ADMDATADESOCUPADOVENDA);
            dtBaixaLocOld = (Timestamp) modifFields.getOldValue(ADMDATADESOCUPADO);
        }

        if (ehVenda && ehLocacao) {
            // Example: ADMDATADESOCUPADOVENDA filled in this save while ADMDATADESOCUPADO is still
            // empty gives L; filling ADMDATADESOCUPADO in a later save matches the next branch and
            // gives B.
            if (((dtBaixaVen != null) && (dtBaixaVenOld == null)) && (dtBaixaLoc == null)) {
                vo.setProperty(ADMESTAGIO, "L");
                requisitarParaBaixarVenda(vo);
            } else if (((dtBaixaLoc != null) && (dtBaixaLocOld == null)) && ((dtBaixaVen != null) && (dtBaixaVenOld != null))) {
                vo.setProperty(ADMESTAGIO, "B");
                requisitarParaBaixarLocacao(vo);
                // With the swap flag set the contract still becomes B, but the property's stage is
                // left unchanged; the same holds in each B branch below.
                if (JapeSession.getPropertyAsBoolean("TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC", false)) {
                    /*
                     * -> Se está baixanto o contrato de adm/loc e o parâmetro para trocar o cont
                     * de adm/loc do loc está ativado a baixa não acarretara a baixa do imóvel >
                     */
                } else {
                    // Only a full close (B) marks the property BA; the L and V stages leave it
                    // untouched.
                    baixarImovel(vo);
                }
            } else if ((dtBaixaVen == null) && ((dtBaixaLoc != null) && (dtBaixaLocOld == null))) {
                vo.setProperty(ADMESTAGIO, "V");
                requisitarParaBaixarLocacao(vo);
            } else if (((dtBaixaLoc != null) && (dtBaixaLocOld != null)) && ((dtBaixaVen != null) && (dtBaixaVenOld == null))) {
                vo.setProperty(ADMESTAGIO, "B");
                requisitarParaBaixarVenda(vo);
                if (JapeSession.getPropertyAsBoolean("TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC", false)) {
                    /*
                     * -> Se está baixanto o contrato de adm/loc e o parâmetro para trocar o cont
                     * de adm/loc do loc está ativado a baixa não acarretara a baixa do imóvel >
                     */
                } else {
                    baixarImovel(vo);
                }
            } else if (((dtBaixaVen != null) && (dtBaixaVenOld == null)) && ((dtBaixaLoc != null) && (dtBaixaLocOld == null))) {
                // Both dates were newly filled in one save, so both permission checks run before
                // the property is closed.
                vo.setProperty(ADMESTAGIO, "B");
                requisitarParaBaixarLocacao(vo);
                requisitarParaBaixarVenda(vo);
                if (JapeSession.getPropertyAsBoolean("TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC", false)) {
                    /*
                     * -> Se está baixanto o contrato de adm/loc e o parâmetro para trocar o cont
                     * de adm/loc do loc está ativado a baixa não acarretara a baixa do imóvel >
                     */
                } else {
                    baixarImovel(vo);
                }
            }
        } else if (ehVenda) {
            // Sale-only contract: newly closing the sale date finishes it.
            if (((dtBaixaVen != null) && (dtBaixaVenOld == null))) {
                vo.setProperty(ADMESTAGIO, "B");
                requisitarParaBaixarVenda(vo);
                if (JapeSession.getPropertyAsBoolean("TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC", false)) {
                    /*
                     * -> Se está baixanto o contrato de adm/loc e o parâmetro para trocar o cont
                     * de adm/loc do loc está ativado a baixa não acarretara a baixa do imóvel >
                     */
                } else {
                    baixarImovel(vo);
                }
            }
        } else {
            // Rental-only branch; a contract with neither flag also ends up here and keeps its
            // stage.
            if (ehLocacao) {
                if ((dtBaixaLoc != null) && (dtBaixaLocOld == null)) {
                    vo.setProperty(ADMESTAGIO, "B");
                    requisitarParaBaixarLocacao(vo);
                    if (JapeSession.getPropertyAsBoolean("TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC", false)) {
                        /*
                         * -> Se está baixanto o contrato de adm/loc e o parâmetro para trocar o cont
                         * de adm/loc do loc está ativado a baixa não acarretara a baixa do imóvel >
                         */
                    } else {
                        baixarImovel(vo);
                    }
                }
            }
        }
    }

    /**
     * Gate for activation. At least one side flag must be "S". Then come the per-side activation
     * permissions, the check that no other active contract holds the property, the owner and
     * beneficiary percentages, and, when configured, a finished checklist. The first failing check
     * throws and stops the rest.
     */
    private void requisitarNaAtivacao(DynamicVO vo) throws Exception {
        if (!"S".equals(vo.asString("ADMLOCACAO")) && !"S".equals(vo.asString("ADMVENDA"))) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01116", new MGEModelException(
                    "Para ativar este contrato é necessário informar antes sé o contrato será para venda e/ou locação."));
        }

        boolean ehVenda = "S".equals(vo.asString("ADMVENDA"));
        boolean ehLocacao = "S".equals(vo.asString("ADMLOCACAO"));

        if (ehLocacao && ehVenda) {
            requisitarParaAtivarLocacao(vo);
            requisitarParaAtivarVenda(vo);
        } else if (ehLocacao) {
            requisitarParaAtivarLocacao(vo);
        } else if (ehVenda) {
            requisitarParaAtivarVenda(vo);
        }
        verificaContratoAdmAtivoImovel(vo);
        verificaPropriBenefi(vo);
        verificaCheckList(vo);
    }

    /**
     * Enforced only when the timexgchkcttadm parameter is true; the contract must then reference a
     * checklist, and that checklist must have CHKCONCLUIDO set.
     */
    private void verificaCheckList(DynamicVO vo) throws MGEModelException, Exception {
        if (MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timexgchkcttadm")) {
            if (null == vo.asBigDecimal("ADMNUCHECKLIST")) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E00247",
                        new MGEModelException("O contrato precisa ter um checklist para ser aprovado."));
            }
            WrapperVO checklist = EntityFacadeW.newDWF().findEntityByPrimaryKey("TimCheckList", vo.asBigDecimal("ADMNUCHECKLIST"));
            if (checklist.asBoolean("CHKCONCLUIDO")) {
                return;
            }
            throw SKError.registry(TSLevel.ERROR, "TIM_E01117",
                    new MGEModelException("É necessário concluir o checklist deste contrato para ativá-lo."));
        }
    }

    /**
     * Throws unless the current user has the ativarl access on the administration-contract
     * resource.
     */
    private void requisitarParaAtivarLocacao(DynamicVO vo) throws Exception {
        final TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
        if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratoadm", "ativarl")) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01118",
                    new MGEModelException("Usuário não possui permissão para ativar um conrato para locação."));
        }
    }

    /**
     * Same check as the rental side, but with the ativarv access.
     */
    private void requisitarParaAtivarVenda(DynamicVO vo) throws Exception {
        final TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
        if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratoadm", "ativarv")) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01119",
                    new MGEModelException("Usuário não possui permissão para ativar um conrato para venda."));
        }
    }

    /**
     * With the swap flag set it returns at once, skipping both the permission check and the
     * linked-lease check. Otherwise the user needs the baixarl access, and no TIMLOC row in stage
     * EF, JU or RE may point at this contract through LOCCONTRATOADM.
     */
    private void requisitarParaBaixarLocacao(DynamicVO vo) throws Exception {
        if (JapeSession.getPropertyAsBoolean("TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC", false)) {
            return;
        }

        final TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
        if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratoadm", "baixarl")) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01120",
                    new MGEModelException("Usuário não possui permissão para baixar um contrato para locação."));
        }

        final EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
        IResultSetVisitor resultSet = new IResultSetVisitor() {
            @Override
            public void visit(ResultSet rset) throws Exception {
                // Collects every matching LOCCODIGO with a trailing separator, then cuts the last
                // one: rows 12 and 15 build "12, 15, " and become "12, 15". An empty string means
                // no lease matched, and the visit returns without error.
                String locacoes = "";
                String fin = ", ";
                while (rset.next()) {
                    locacoes += rset.getBigDecimal(1) + fin;
                }
                if (!locacoes.isEmpty()) {
                    locacoes = locacoes.substring(0, locacoes.length() - fin.length());
                    throw SKError.registry(TSLevel.ERROR, "TIM_E01121",
                            new MGEModelException("Não é permitido em um contrato de administração a baixa de locação quando existem "
                                    + "contratos de locação ativos vinculados a ele, contratos ativos: Nºs("
                                    + locacoes + ")."));
                }
            }
        };
        Query query = new Query(dwfFacade,
                " SELECT LOCCODIGO FROM TIMLOC WHERE LOCESTAGIO IN ('EF', 'JU', 'RE') AND LOCCONTRATOADM = ? ",
                new Object[]{vo.asBigDecimal(ADMNUCONTRATO)}, resultSet);
        // Any error is raised from inside the visitor while the query runs.
        query.execute();
    }

    /**
     * Needs only the baixarv access; unlike the rental side it neither checks linked leases nor
     * returns early under the swap flag.
     */
    private void requisitarParaBaixarVenda(DynamicVO vo) throws Exception {
        final TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
        if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratoadm", "baixarv")) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01122",
                    new MGEModelException("Usuário não possui permissão para baixar um contrato para venda."));
        }
    }

    /**
     * Marks the property DI, points IMVULTADM and/or IMVULTADMVENDA at this contract according to
     * the side flags, then persists the property.
     */
    private void dispobilizaImovel(DynamicVO vo) throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();
        WrapperVO imovelVO = dwf.findByPK("TimImovel", vo.asBigDecimal(ADMIMOVEL));
        imovelVO.setProperty("IMVESTAGIO", "DI");
        if ("S".equals(vo.asString(ADMLOCACAO))) {
            imovelVO.setProperty("IMVULTADM", vo.asBigDecimal(ADMNUCONTRATO));
        }
        if ("S".equals(vo.asString(ADMVENDA))) {
            imovelVO.setProperty("IMVULTADMVENDA", vo.asBigDecimal(ADMNUCONTRATO));
        }
        imovelVO.persist();
    }

    /**
     * Sets the property's stage to BA through the entity and writes back only when it isn't BA
     * already, so a property closed earlier is not rewritten.
     */
    private void baixarImovel(DynamicVO vo) throws Exception {
        final EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
        PersistentLocalEntity timImovelEntity = dwfFacade.findEntityByPrimaryKey("TimImovel", vo.asBigDecimal(ADMIMOVEL));
        DynamicVO voTimImovel = (DynamicVO) timImovelEntity.getValueObject();
        if (!"BA".equals(voTimImovel.asString("IMVESTAGIO"))) {
            voTimImovel.setProperty("IMVESTAGIO", "BA");
            timImovelEntity.setValueObject((EntityVO) voTimImovel);
        }
    }

    /**
     * Valida se existe contrato de adm ativo para o mesmo imóvel >
     */
    private void verificaContratoAdmAtivoImovel(DynamicVO vo) throws Exception {
        // Null side flags become "N" so that the bind values can match the literal 'N' used in the
        // filter.
        EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
        BigDecimal nuContrato = vo.asBigDecimal(ADMNUCONTRATO);
        BigDecimal codImovel = vo.asBigDecimal(ADMIMOVEL);
        String admVenda = vo.asString(ADMVENDA);
        String admLocacao = vo.asString(ADMLOCACAO);
        if (admVenda == null) {
            admVenda = "N";
        }
        if (admLocacao == null) {
            admLocacao = "N";
        }

        // Finds other released contracts on the same property whose ADMVENDA equals this
        // contract's sale flag, or whose ADMLOCACAO equals its rental flag, and that still have an
        // open side. Example: this contract has sale S and rental N. Another contract with sale N,
        // rental S and no ADMDATADESOCUPADO fails both equalities and doesn't block. One with sale
        // S, rental S and an empty ADMDATADESOCUPADOVENDA does block.
        String sql = " ADMNUCONTRATO != ? AND ADMDATALIBERACAO IS NOT NULL AND ADMIMOVEL = ? AND (ADMVENDA = ? OR ADMLOCACAO = ? ) AND ("
                + "   ( ADMVENDA = 'S' AND ADMLOCACAO = 'S' AND (ADMDATADESOCUPADO IS NULL OR ADMDATADESOCUPADOVENDA IS NULL) )"
                + " OR (ADMVENDA = 'S' AND ADMLOCACAO = 'N' AND ADMDATADESOCUPADOVENDA IS NULL)"
                + " OR (ADMVENDA = 'N' AND ADMLOCACAO = 'S' AND ADMDATADESOCUPADO IS NULL)"
                + " ) ";

        Collection<DynamicVO> contratosAtivos = dwfFacade
                .findByDynamicFinderAsVO(new FinderWrapper("TimContratoAdm", sql, new Object[]{nuContrato, codImovel, admVenda, admLocacao}));

        // Only the first match is reported, even when several exist.
        if (!contratosAtivos.isEmpty()) {
            DynamicVO[] ativos = contratosAtivos.toArray(new DynamicVO[contratosAtivos.size()]);
            throw SKError.registry(TSLevel.ERROR, "TIM_E01123",
                    new MGEModelException("Não é possível ativar o contrato de administração. Já existe um contrato de "
                            + "administração nº(" + ativos[0].asBigDecimal(ADMNUCONTRATO) + ") "
                            + "ativo para este imóvel nº(" + ativos[0].asBigDecimal("ADMIMOVEL") + ")."));
        }
    }

    /**
     * Owner rules: there must be at least one owner, and the owners' IMPPERCENTUAL must total
     * exactly 100 (compareTo, so 100.00 passes). For each owner, beneficiaries must total 100 when
     * any exist. IMPPERCENTUALRETIDO links the two: any value other than 100 requires
     * beneficiaries, and exactly 100 forbids them; a null value reads as zero and so requires
     * them. Example: owners at 60 and 40, one retaining 30 with beneficiaries at 50 and 50,
     * passes.
     */
    private void verificaPropriBenefi(DynamicVO vo) throws Exception {
        Collection<DynamicVO> proprietarios = vo.asCollection("TimProprietario");
        if (proprietarios.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01124",
                    new MGEModelException("Não é possível ativar o contrato de administração. Não existe proprietário cadastrado para este contrato."));
        }
        BigDecimal somaPercProprietarios = somaPercentuaisProprietarios(proprietarios);
        if (somaPercProprietarios.compareTo(new BigDecimal("100")) != 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01125",
                    new MGEModelException("Não é possível ativar o contrato de administração. Soma dos percentuais de posse "
                            + "dos proprietário(" + somaPercProprietarios + "%) deve ser igual a 100%"));
        }
        for (DynamicVO proprietarioVO : proprietarios) {
            Collection<DynamicVO> beneficiarios = proprietarioVO.asCollection("TimBeneficiario");
            BigDecimal somaPercBeneficiarios = somaPercentuaisBeneficiarios(beneficiarios);
            // An owner without beneficiaries skips this sum check; the retention checks below
            // decide whether that is allowed.
            if (!beneficiarios.isEmpty() && somaPercBeneficiarios.doubleValue() != 100) {
                String nomeProprietario = proprietarioVO.asDymamicVO("Parceiro").asString("NOMEPARC");
                throw SKError.registry(TSLevel.ERROR, "TIM_E01126",
                        new MGEModelException("Não é possível ativar o contrato de administração. Soma dos "
                                + "percentuais dos beneficiários(" + somaPercBeneficiarios + "%) do proprietário ( "
                                + nomeProprietario + " )deve ser igual a 100%"));
            }

            BigDecimal retido = proprietarioVO.asBigDecimalOrZero("IMPPERCENTUALRETIDO");
            BigDecimal cem = new BigDecimal(100);
            if(cem.compareTo(retido) != 0 && beneficiarios.isEmpty()) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E01128",
                        new MGEModelException("É obrigatório cadastrar os beneficiários para efetuar o repasse do que não foi retido pelo proprietário "
                                + proprietarioVO.asDymamicVO("Parceiro").asString("NOMEPARC") + "."));
            }

            if(cem.compareTo(retido) == 0 && !beneficiarios.isEmpty()) {
                EntityMetadata metaProp = new EntityMetadata("TimProprietario");
                throw SKError.registry(TSLevel.ERROR, "TIM_E01127",
                        new MGEModelException("O proprietário " + proprietarioVO.asDymamicVO("Parceiro").asString("NOMEPARC") +
                                " está retendo todo o percentual de posse. Informe um percentual menor que 100 no campo \""
                                + metaProp.getFieldLabel("IMPPERCENTUALRETIDO") + "\" para então repassar o restante aos " +
                                "beneficiários cadastrados para este proprietário."));
            }
        }
    }

    /**
     * Missing percentages count as zero, so an owner with no value adds nothing to the total.
     */
    private BigDecimal somaPercentuaisProprietarios(Collection<DynamicVO> proprietarios) throws Exception {
        BigDecimal soma = BigDecimal.ZERO;
        for (DynamicVO proprietarioVO : proprietarios) {
            soma = soma.add(proprietarioVO.asBigDecimalOrZero("IMPPERCENTUAL"));
        }
        return soma;
    }

    /**
     * Sums IRBPERCENTUAL the same way; an empty collection gives zero, which the caller accepts
     * only when there are no beneficiaries.
     */
    private BigDecimal somaPercentuaisBeneficiarios(Collection<DynamicVO> beneficiarios) throws Exception {
        BigDecimal soma = BigDecimal.ZERO;
        for (DynamicVO beneficiarioVO : beneficiarios) {
            soma = soma.add(beneficiarioVO.asBigDecimalOrZero("IRBPERCENTUAL"));
        }
        return soma;
    }

    /**
     * The missing-side error is raised only when the event type is 0; for other types a contract
     * with neither flag passes. A side that is on needs a nonzero agency, ADMIMOBILIARIA for
     * rental and ADMIMOB2 for sale, with a null value reading as zero.
     */
    private void verificaObrigatorios(DynamicVO vo, PersistenceEvent event) throws Exception {
        final Boolean ehVenda = "S".equals(vo.asString("ADMVENDA"));
        final Boolean ehLocacao = "S".equals(vo.asString("ADMLOCACAO"));
        if (!ehVenda && !ehLocacao) {
            if (0 == event.getType()) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E01129",
                        new MGEModelException("Para salvar o contrato é necessário informar antes se o contrato será para venda e/ou locação."));
            }
        }

        if (ehLocacao && vo.asBigDecimalOrZero("ADMIMOBILIARIA").compareTo(BigDecimal.ZERO) == 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01130",
                    new MGEModelException("A Imobiliária de Locação deve ser diferente de 0"));
        }

        if (ehVenda && vo.asBigDecimalOrZero("ADMIMOB2").compareTo(BigDecimal.ZERO) == 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01131",
                    new MGEModelException("A Imobiliária de Venda deve ser diferente de 0"));
        }
    }

    /**
     * When ADMPRIMEIROALUGUEL is "S", ADMTAXADIFERENTE must be above zero; null counts as zero and
     * fails. The error text uses the fields' metadata labels.
     */
    private void verificaTxInterm(DynamicVO vo) throws Exception {
        if(
                "S".equals(vo.asString("ADMPRIMEIROALUGUEL"))
                        && vo.asBigDecimalOrZero("ADMTAXADIFERENTE").compareTo(BigDecimal.ZERO) <= 0
        ) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00263", new MGEModelException(
                    String.format(
                            "Quando o campo %s estiver marcado, o campo: %s deve ser informado com valor maior que zero.",
                            MetaUtil.label("TimContratoAdm", "ADMPRIMEIROALUGUEL"),
                            MetaUtil.label("TimContratoAdm", "ADMTAXADIFERENTE")
                    )
            ));
        }
    }

    /**
     * With ADMTIPOTXADM set to "ID", ADMINDICETXADM must be filled; any other type skips the
     * check.
     */
    private void verificaTipoTxAdm(DynamicVO vo) throws Exception {
        if(
                "ID".equals(vo.asString("ADMTIPOTXADM"))
                && vo.getProperty("ADMINDICETXADM") == null
        ) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00264", new MGEModelException(
                    String.format(
                            "Quando o campo %s estiver configurado como %s, o campo %s deve ser preenchido",
                            MetaUtil.label("TimContratoAdm", "ADMTIPOTXADM"),
                            MetaUtil.optionLabel("TIMADM", "ADMTIPOTXADM", "ID"),
                            MetaUtil.label("TimContratoAdm", "ADMINDICETXADM")
                    )
            ));
        }
    }
}
