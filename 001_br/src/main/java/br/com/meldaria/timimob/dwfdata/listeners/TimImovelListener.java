/*
 * Handles persistence events for the record it is attached to: it adjusts and validates values
 * before insert and update, blocks deletion while linked records exist, and creates a repository
 * folder after insert. Before saving, it clears or truncates GPS coordinates, stamps the change
 * date and user, and enforces construction-year and stage-transition rules by throwing registered
 * MGEModelException errors. Before delete, a SQL check of dependent records runs first, and only
 * after it passes is the stage stack cleared through ImovelEstagioHelper. After insert, it creates
 * a zero-padded folder under a configured repository path, grants the logged user owner access,
 * and copies the other owners' access from the parent folder.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.timimob.model.contrato.ContratoVendaHelper;
import br.com.meldaria.timimob.model.fac.TimFACHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.SqlResultValidador;
import br.com.meldaria.timimob.model.utils.imoveis.ImovelEstagioHelper;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class TimImovelListener extends PersistenceEventAdapter {
    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // NUPEV is cleared on every insert, so any value arriving with the new record is
        // discarded.
        vo.setProperty("NUPEV", null);
        this.regraAnoConstrucao(vo);
        this.truncLatLng(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();

        // Changing the address invalidates the stored coordinates, so they are nulled. Because of
        // the else-if, coordinates edited in the same update as an address change are discarded
        // rather than truncated.
        if (modFields.isModifingAny("IMVCODEND,IMVNUMERO,IMVCIDADE")) {
            vo.setProperty("IMVLATITUDEGPS", null);
            vo.setProperty("IMVLONGITUDEGPS", null);

        } else if (modFields.isModifingAny("IMVLATITUDEGPS,IMVLONGITUDEGPS")) {
            this.truncLatLng(vo);
        }

        // The timestamp is set on every update, whatever field changed. The user is only set when
        // both a service context and its authentication exist.
        vo.setProperty("IMVDATAALTERACAO", new Timestamp(System.currentTimeMillis()));

        ServiceContext ctx = ServiceContext.getCurrent();
        if (ctx != null) {
            AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
            if (auth != null) vo.setProperty("IMVUSUARIO", auth.getUserID());
        }

        modFields.setReavaliate(true);

        // The transition check runs before IMVOCUPACAO is set, so a rejected stage change throws
        // before occupancy is touched. For example, a new stage of "AL" is found in "AL-LV", which
        // sets occupancy to 1.
        if (modFields.isModifing("IMVESTAGIO")) {
            this.validaMudancaEstagio(modFields, vo);

            if ("AL-LV".indexOf((String) modFields.getNewValue("IMVESTAGIO")) > -1) {
                vo.setProperty("IMVOCUPACAO", BigDecimal.ONE);
            }
        }

        // On update the year rule only runs when IMVIFEANO changed; on insert it always runs.
        if (modFields.isModifing("IMVIFEANO")) this.regraAnoConstrucao(vo);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // Every failure in the folder setup is caught and printed, so a repository problem never
        // undoes the insert that already happened.
        try {
            String parentPath = (String) MGECoreParameter.getParameter("mge.tim",
                                                                       "br.com.meldaria.timimob.parametro.timpathrepimov");
            // The code is zero-padded to seven digits, so 42 becomes "0000042" and is appended to
            // the parent path.
            String nome = String.format("%07d", vo.asBigDecimal("IMVCODIGO").intValue());

            File root = new File(SWRepositoryUtils.getFile(parentPath), nome);
            // All access setup is inside this branch, so if the folder already exists no response
            // element or access rows are created.
            if (!root.exists()) {
                root.mkdir();

                // A novapasta element carrying the new folder path is added to the current service
                // response body.
                Element novaPasta = new Element("novapasta");
                novaPasta.setAttribute("path", parentPath + nome + "/");
                ServiceContext ctx = ServiceContext.getCurrent();
                ctx.getBodyElement().addContent(novaPasta);

                BigDecimal codUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
                // User ID 0 gets no access row and triggers no inheritance.
                if (codUsuarioLogado.intValue() != 0) {
                    DynamicVO acessoVO = (DynamicVO) EntityFacadeFactoryW.newEntityFacade()
                                                                         .getDefaultValueObjectInstance("RepositorioArquivo");
                    acessoVO.setProperty("PATH", parentPath + nome + "/");
                    acessoVO.setProperty("CODUSU", codUsuarioLogado);
                    acessoVO.setProperty("CODGRU", BigDecimal.ZERO);
                    // 7 is the same ACESSO value that herdarDonos copies as owner access, with
                    // CODGRU zero so the row is tied to the user only.
                    acessoVO.setProperty("ACESSO", new BigDecimal(7));
                    EntityFacadeFactoryW.newEntityFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);

                    // This runs after the creator's own row is written, and the creator's ID is
                    // excluded in the finder, so the creator is not duplicated.
                    this.herdarDonos(parentPath, parentPath + nome + "/", codUsuarioLogado);
                }
            }

        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        BigDecimal imvCod = ((DynamicVO) event.getVo()).asBigDecimal("IMVCODIGO");
        // permitirRemover throws on any dependent record, so the stage stack is only cleared when
        // deletion is allowed to proceed.
        this.permitirRemover(imvCod);
        ImovelEstagioHelper.limparPilha(imvCod);
    }

    private void permitirRemover(BigDecimal codigo) throws Exception {
        String sqlFinState = SqlUtil.loadSql(TimImovelListener.class, "ImoveisComRegistroFilho.sql");
        // The SQL is loaded as a resource next to this class and run with the record code as its
        // parameter; each row is read as column name to BigDecimal.
        List<Map<String, BigDecimal>> rows = (List<Map<String, BigDecimal>>) (List) Query.findRows(sqlFinState, codigo);

        // Only the first row is read, so the query is expected to return a single row holding
        // every count and code column.
        Map<String, BigDecimal> row = rows.iterator().next();

        // Each call pairs a count column with a code column from the same row and a message
        // template with a %s placeholder, and delegates the check to SqlResultValidador.
        this.validarPar(row, "QTDCONTRATO", "CODCONTRATO", "Não é possível excluir! Imóvel relacionado ao contrato de administração %s.");
        this.validarPar(row, "QTDSAC", "CODSAC", "Não é possível excluir! Imóvel relacionado à SAC %s.");
        this.validarPar(row, "QTDFINANCEIRO", "CODFINANCEIRO", "Não é possível excluir! Imóvel relacionado ao título %s.");
        this.validarPar(row, "QTDANUNCIO", "CODANUNCIO", "Não é possível excluir! Imóvel relacionado ao anúncio %s.");
        this.validarPar(row, "QTDIMOVELFAC", "CODFAC", "Não é possível excluir! Imóvel relacionado à FAC %s.");
        this.validarPar(row, "QTDCAUCAO", "CODCAUCAO", "Não é possível excluir! Imóvel é garantia do contrato de locação %s.");
        this.validarPar(row, "QTDPLANO", "CODPLANO", "Não é possível excluir! Imóvel relacionado ao plano %s.");
        this.validarPar(row, "QTDIPTU", "CODIPTU", "Não é possível excluir! Imóvel relacionado ao IPTU %s.");
        this.validarPar(row, "QTDCHAVE", "CODCHAVE", "Não é possível excluir! Imóvel relacionado à chave %s.");
        this.validarPar(row, "QTDDOCUMENTO", "CODDOCUMENTO", "Não é possível excluir! Imóvel vinculado ao documento %s.");

    }

    /**
     * Missing values come back as zero and are skipped. Only values with more than 10 decimal
     * places are passed to BigDecimalUtil.truncate with 10, so a scale of 12 is rewritten while a
     * scale of 10 is left as is.
     */
    private void truncLatLng(DynamicVO vo) {
        BigDecimal lat = vo.asBigDecimalOrZero("IMVLATITUDEGPS");
        BigDecimal lng = vo.asBigDecimalOrZero("IMVLONGITUDEGPS");

        if (!NumberUtil.igualZero(lat) && lat.scale() > 10)
            vo.setProperty("IMVLATITUDEGPS", BigDecimalUtil.truncate(lat, 10));

        if (!NumberUtil.igualZero(lng) && lng.scale() > 10)
            vo.setProperty("IMVLONGITUDEGPS", BigDecimalUtil.truncate(lng, 10));
    }

    private void validarPar(Map<String, BigDecimal> row, String fieldQtd, String fieldFin,
                            String message) throws Exception {
        SqlResultValidador.validarPar(row, fieldQtd, fieldFin, message);
    }

    private void validaMudancaEstagio(ModifingFields modFields, DynamicVO vo) throws Exception {
        String newEstagio = (String) modFields.getNewValue("IMVESTAGIO");
        String oldEstagio = (String) modFields.getOldValue("IMVESTAGIO");
        // This session flag lets updates made while the stage stack itself is being changed skip
        // the stack-based blocks below.
        boolean modificandoPilha = JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.pilha.estagio.modificando",
                                                                    false);
        BigDecimal imovel = (BigDecimal) modFields.getOldValue("IMVCODIGO");

        // A "<= -1" result means the old stage was not found in "DI-CP-DO". For example, going
        // from old "ST" to new "AL" throws TIM_E01060, with the accepted stage labels read from
        // the TimImovel metadata.
        if ("AL-LV".indexOf(newEstagio) > -1 && "DI-CP-DO".indexOf(oldEstagio) <= -1) {
            EntityMetadata timImovelMetadata = new EntityMetadata("TimImovel");
            throw (MGEModelException) SKError.registry(
                    TSLevel.ERROR,
                    "TIM_E01060",
                    new MGEModelException(
                            "Para alugar um imóvel ele deve estar em um dos seguintes estágios: "
                            + timImovelMetadata.getFieldOptionLabelList("IMVESTAGIO", "DI,CP,DO", ",")
                            + "."));
        }

        // A new stage found in this list clears the stack. Otherwise, when the flag is off and a
        // stack exists, old stages ST, CA, CP and RE each throw their own error, and any other old
        // stage passes.
        if ("AL-LV-AD-VE-BA-DI".indexOf(newEstagio) > -1) {
            ImovelEstagioHelper.limparPilha(imovel);
        } else if (!modificandoPilha && ImovelEstagioHelper.possuiPilha(imovel)) {
            if ("ST".equals(oldEstagio)) {
                throw (MGEModelException) SKError
                        .registry(
                                TSLevel.ERROR,
                                "TIM_E01061",
                                new MGEModelException(
                                        "O imóvel está suspenso temporariamente, o estágio não pode ser modificado desta forma."));
            } else if ("CA".equals(oldEstagio)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01062", new MGEModelException(
                        "O imóvel está em visita pela FAC " + vo.asBigDecimal("IMVFACCHAVE")
                        + ", o estágio não pode ser modificado desta forma."));
            } else if ("CP".equals(oldEstagio)) {
                // Before throwing, the message looks up the FAC proposals, or for RE the sales
                // contract in stage PR, so this path issues extra queries.
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01063", new MGEModelException(
                        "O imóvel possui proposta pela(s) FAC(s) " + new TimFACHelper().getFacsProposta(imovel)
                        + ", o estágio não pode ser modificado desta forma."));
            } else if ("RE".equals(oldEstagio)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01064", new MGEModelException(
                        "O imóvel está reservado pelo contrato de venda "
                        + new ContratoVendaHelper().getContratoPorEstagio("PR", imovel)
                        + ", o estágio não pode ser modificado desta forma."));
            }
        }
    }

    private void regraAnoConstrucao(DynamicVO vo) throws Exception {
        // A null year is allowed. The accepted range is 1500 to 9999 inclusive: 1499 throws
        // TIM_E01065 and 10000 throws TIM_E01066.
        if (vo.asBigDecimal("IMVIFEANO") != null) {
            if (vo.asBigDecimal("IMVIFEANO").compareTo(new BigDecimal(9999)) > 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01066", new MGEModelException(
                        "O ano de construção não pode ser maior que 9999."));
            } else if (vo.asBigDecimal("IMVIFEANO").compareTo(new BigDecimal(1500)) < 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01065", new MGEModelException(
                        "O ano não pode ser menor que 1500."));
            }
        }
    }

    // Copia para a pasta filha os acessos de dono (ACESSO = 7) dos demais usuários da pasta pai
    private void herdarDonos(String pathPai, String pathFilha, BigDecimal codDono) throws Exception {
        // The finder matches owner rows on the parent path, excluding user 0 and the new folder's
        // creator.
        FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo",
                                                       "this.PATH = ? AND ACESSO = 7 AND CODUSU <> 0 AND CODUSU <> ?",
                                                       new Object[]{pathPai, codDono});
        finderAcesso.setMaxResults(-1);

        Collection<DynamicVO> acessosVO = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finderAcesso);

        for (DynamicVO acessoVO : acessosVO) {
            acessoVO.setProperty("PATH", pathFilha);
            // CODPATH and the primary key are cleared so createEntity inserts a new row for the
            // child path instead of reusing the parent row's key.
            acessoVO.setProperty("CODPATH", null);
            acessoVO.setPrimaryKey(null);

            EntityFacadeFactoryW.newEntityFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);
        }
    }
}
