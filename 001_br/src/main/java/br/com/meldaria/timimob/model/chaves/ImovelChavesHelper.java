/*
 * Tracks the physical keys of a property and each client file (FAC) that wants to visit it.
 * verificarStatusChaveDoImovel reduces the key rows (TimImovelChaves), the FAC-property row
 * (TimImovelFAC), the reservation queue (TimImovelFilaChaves) and the property stage to one
 * two-letter status, and solicitarChaveDoImovel, devolverChaveDoImovel and reservarChaveDoImovel
 * each start from that status before writing. Requesting marks a key as on visit and sets the
 * property stage to "CA"; returning restores the key's saved status or hands it to the queue.
 * Queue positions are FILSEQ numbers kept contiguous from 1 by shifting neighbours on every move
 * or exit, and the first positions, as many as there are reserved keys, get an expiry time and a
 * notice. Parameters are read into static fields by the constructor, so an instance must be built
 * before any other call.
 */
package br.com.meldaria.timimob.model.chaves;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.AvisoSistemaHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timimob.model.utils.imoveis.ImovelEstagioHelper;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

/**
 * Helper para o grade de solicitação de chaves de um imóvel.
 *
 */
public class ImovelChavesHelper {
    /**
     * Codes SEM_CHAVE through INDISPONIVEL are the values verificarStatusChaveDoImovel can return;
     * callers compare them with equals or test them against the lists below.
     */
    public static final String   SEM_CHAVE       = "SC";
    public static final String   EM_VISITA       = "EV";
    public static final String   RESERVADO       = "ER";
    public static final String   NA_FILA         = "NF";
    public static final String   VEZ_NA_FILA     = "PF";
    public static final String   DISPONIVEL      = "DI";
    public static final String   INDISPONIVEL    = "IN";
    public static final String   JA_VISITADO     = "JV";

    /**
     * Hyphen-joined code lists tested with StringUtilsImob.safeContains: solicitacaoPossivelList
     * is "DI-PF", so a key request goes ahead only for DISPONIVEL or VEZ_NA_FILA, and a
     * reservation goes ahead only for "DI-ER-IN". imovelDisponivelList is tested against the
     * property stage IMVESTAGIO, not against a key status.
     */
    public static final String   solicitacaoPossivelList  = DISPONIVEL + '-' + VEZ_NA_FILA;
    public static final String   solicitacaoCancelavelList= EM_VISITA;
    public static final String   reservaPossivelList      = DISPONIVEL + '-' + RESERVADO + '-' + INDISPONIVEL;
    public static final String   reservaCancelavelList    = NA_FILA + '-' + VEZ_NA_FILA;
    public static final String   imovelDisponivelList     = DISPONIVEL + "-CP";

    /**
     * Static, so every instance shares the values loaded by the latest constructor call; the three
     * status fields are STATCOD ids of key locations, compared with NumberUtil.igual.
     */
    private static boolean       controlaChaves;
    private static boolean       ocultarInfoChv;
    private static boolean       permiteVisitaSemChv;
    private static BigDecimal    statusNaImobiliaria;
    private static BigDecimal    statusEmVisita;
    private static BigDecimal    statusReservada;

    /**
     * Facade for every entity lookup, finder, create and persist done by this instance.
     */
    private EntityFacadeW        dwf;


    /**
     * Must run before any other method is used, since until then the static flags are false and
     * the status codes null; each requiredAs call reads a required "mge.tim" parameter.
     */
    public ImovelChavesHelper() throws Exception
    {
        ImovelChavesHelper.controlaChaves = MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timusacontchv");
        ImovelChavesHelper.ocultarInfoChv = MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timocultchv");
        ImovelChavesHelper.permiteVisitaSemChv  = MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timvissemchv");
        ImovelChavesHelper.statusEmVisita   = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcodstatvisit");
        ImovelChavesHelper.statusReservada  = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcodstatreser");
        ImovelChavesHelper.statusNaImobiliaria = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcodstatimob");
        this.dwf = EntityFacadeW.newDWF();
    }


    /**
     * Returns the key-control parameter loaded by the latest constructor call.
     */
    public boolean controlaChaves()
    {
        return controlaChaves;
    }

    /**
     * Obtém informações das chaves do imóvel em forma de <chave>, para ser usado no Grid da tela de solicitação de chaves.
     *
     * @param imvCod
     * @return
     * @throws Exception
     */
    public Element getChavesInfo(BigDecimal imvCod) throws Exception
    {
        // Declared outside the try so the finally block can close whatever session was opened.
        JapeSession.SessionHandle hnd = null;

        try
        {
            hnd = JapeSession.open();

            Element chavesElement = new Element("chaves");

            // Hiding takes precedence over key control: when ocultarInfoChv is set, the element
            // holds one "Confidencial" child and no controlaChaves attribute.
            if (ocultarInfoChv)
            {
                Element chave = new Element("chave");
                chave.setText("Confidencial");
                chavesElement.addContent(chave);
            }
            else if (controlaChaves)
            {
                chavesElement.setAttribute("controlaChaves", "S");

                // One child per key row of the property, with both the availability word and the
                // location text derived from the row's STATCOD through TimStatusChv; a property
                // with no key rows yields an element with no children.
                Collection<WrapperVO> chavesColl = getChaves(imvCod);

                for (WrapperVO chaveVO : chavesColl)
                {
                    StringBuilder chaveStr = new StringBuilder();

                    chaveStr.append("Chave: " + chaveVO.asBigDecimal("CODCHV"));
                    chaveStr.append(", " + (isDispStatusChave(chaveVO.asBigDecimal("STATCOD")) ? "Disponível" : "Indisponível" ));
                    chaveStr.append(", " + getLocalChave(chaveVO.asBigDecimal("STATCOD")));

                    Element chave = new Element("chave");
                    chave.setText(chaveStr.toString());
                    chavesElement.addContent(chave);
                }
            }
            else
            {
                chavesElement.setAttribute("controlaChaves", "N");

                // Without key control, one child is built from the property's IMVCHAVES text.
                // Availability comes from verificarStatusChaveDoImovel with a null FAC, so the
                // EM_VISITA checks are skipped and only DISPONIVEL counts as available. An unknown
                // property code is not caught here.
                WrapperVO imovelVO = this.dwf.findByPK("TimImovel", imvCod);

                StringBuilder chaveStr = new StringBuilder();

                chaveStr.append("Chave: " + (imovelVO.asString("IMVCHAVES") == null ? "Não informado" : imovelVO.asString("IMVCHAVES").trim()));
                chaveStr.append(", " + (this.verificarStatusChaveDoImovel(null, imvCod).equals(DISPONIVEL) ? "Disponível" : "Indisponível"));


                // The location code is shown as its metadata option label, with double quotes
                // removed.
                if (imovelVO.asString("IMVLOCALCHAVES") != null) chaveStr.append(", " + MetaUtil.optionLabel("TIMIMV", "IMVLOCALCHAVES", imovelVO.asString("IMVLOCALCHAVES")).replace("\"", ""));

                Element chave = new Element("chave");
                chave.setText(chaveStr.toString());
                chavesElement.addContent(chave);
            }


            return chavesElement;
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }


    /**
     * Returns the first reason that applies, in this order: null or unknown property, a stage
     * outside "DI-CP" other than "CA", a visit recorded on the property when keys are not
     * controlled, a key on visit with a FAC, and no usable key. Otherwise it returns the generic
     * "Indisponível".
     */
    public String motivoIndisponibilidade(BigDecimal imvCod) throws Exception
    {
        if (imvCod == null)  return "Imóvel inválido";

        WrapperVO imovelVO = null;
        try{
            imovelVO = this.dwf.findByPK("TimImovel", imvCod);
        } catch (ObjectNotFoundException e){
            e.printStackTrace();
            return "Imóvel inválido";
        }

        String imvEstagio = imovelVO.asString("IMVESTAGIO");

        // "CA" is the stage set by solicitarChaveDoImovel, so it is let through to the FAC checks
        // below. Any other stage outside "DI-CP" returns "Imóvel " plus that stage's option label.
        if (!"CA".equals(imvEstagio) && !StringUtilsImob.safeContains(imovelDisponivelList, imvEstagio)) return "Imóvel " + MetaUtil.optionLabel("TIMIMV", "IMVESTAGIO", imvEstagio);

        // IMVFACCHAVE is the FAC written by solicitarChaveDoImovel and cleared by
        // devolverChaveDoImovel.
        if (!controlaChaves && "CA".equals(imvEstagio) && imovelVO.asBigDecimal("IMVFACCHAVE") != null) return "Visita na FAC " + imovelVO.asBigDecimal("IMVFACCHAVE");

        // The first key found on visit with a FAC returns that FAC at once. Otherwise
        // localDisponivel becomes true if any key not on visit has a STATDISP status. Example: one
        // key on visit with no FAC plus one key whose status has STATDISP 'S' falls through to
        // "Indisponível".
        if (controlaChaves) {
            boolean localDisponivel = false;

            Collection<WrapperVO> chavesColl = getChaves(imvCod);
            for (WrapperVO chaveVO : chavesColl) {
                BigDecimal localChv = chaveVO.asBigDecimal("STATCOD");

                if (NumberUtil.igual(localChv, statusEmVisita) && chaveVO.asBigDecimal("FACCODIGO") != null) return "Visita na FAC " + chaveVO.asBigDecimal("FACCODIGO");

                if (!NumberUtil.igual(localChv, statusEmVisita)) localDisponivel = localDisponivel || isDispStatusChave(localChv);

            }
            if (!localDisponivel) return "Chave indisponível";
        }


        return "Indisponível";
    }


    /**
     * Verifica a situação da chave do ponto de vista do cliente para um imóvel
     *
     * @param facCod Código da FAC do cliente
     * @param imvCod Código do imóvel do qual será verificado a situação da chave para o cliente
     * @return Status da chave
     * @throws PersistenceException
     * @throws Exception
     */
    public String verificarStatusChaveDoImovel(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        // Contrato Admin sem chaves do imóvel
        boolean ctrAdmSemChaves = false;
        // ctrAdmSemChaves is true when there is no property code or neither admin contract of the
        // property allows keys.
        if (imvCod == null || !contratoComChaves(imvCod)) ctrAdmSemChaves = true;

        // Dados do imóvel
        WrapperVO imovelVO = this.dwf.findByPK("TimImovel", imvCod);

        boolean imovelIndisponivel = false;
        // The property counts as unavailable whenever its stage is outside "DI-CP", for example
        // "CA" while another FAC holds the keys.
        if (!StringUtilsImob.safeContains(imovelDisponivelList, imovelVO.asString("IMVESTAGIO"))) imovelIndisponivel = true;


        // Controle de chaves ativo
        if (controlaChaves)
        {
            // Possui visita cadastrada com o corretor? Verificar correspondência com FACs
            if (facCod != null)
            {
                // A FAC whose row has IPRCHAVE set, no return time and no delivered key code
                // counts as on visit. That is the state solicitarChaveDoImovel leaves when no key
                // was free. Visits with a delivered key are detected instead in the key loop,
                // through FACCODIGO. A missing row only means no visit is recorded.
                try
                {
                    WrapperVO imovelFacVO = this.dwf.findByPK("TimImovelFAC", new Object[]{facCod, imvCod});
                    if (imovelFacVO.asBoolean("IPRCHAVE") &&
                            imovelFacVO.asTimestamp("IPRDHDEVCHAVES") == null &&
                            imovelFacVO.asBigDecimal("IPRCHVENTREGUE") == null) return EM_VISITA;
                }
                catch(ObjectNotFoundException ignored)
                {
                    //não possui visita cadastrada
                    ignored.printStackTrace();
                }
            }


            // Obtém chaves do imóvel
            Collection<WrapperVO> chavesColl = this.dwf.findByDynamicFilter("TimImovelChaves", " IMVCODIGO = " + imvCod);


            // Há chaves no imóvel
            boolean chaveDisponivel = false;
            // Returns SEM_CHAVE unless the property has key rows and an admin contract with keys,
            // or visits without keys are allowed. Example: a contract with keys but zero key rows,
            // and permiteVisitaSemChv false, gives SEM_CHAVE.
            if (!((!ctrAdmSemChaves && !chavesColl.isEmpty()) || permiteVisitaSemChv))
            {
                // Contrato Admin sem chaves do imóvel
                return SEM_CHAVE;
            }

            // Param. que permite prosseguir, entretanto nao possui chave
            if (chavesColl.isEmpty() && permiteVisitaSemChv) chaveDisponivel = true;


            // Há fila de espera
            boolean reservado = haFilaEspera(imvCod);

            //Está na fila de espera
            boolean naFila = isNaFila(facCod, imvCod);


            // Varre as chaves
            for (WrapperVO chaveVO : chavesColl)
            {
                // Each key's STATCOD decides its effect. A key on visit with this FAC returns
                // EM_VISITA at once. A reserved key decides the outcome for a queued FAC or marks
                // the property reserved. A key at the agency, or with a STATDISP status, makes
                // chaveDisponivel true.
                BigDecimal statusCod = chaveVO.asBigDecimal("STATCOD");

                // Chave está com o corretor em uma visita
                if (NumberUtil.igual(statusEmVisita, statusCod))
                {
                    // Verifica se a chave está com o cliente em questão
                    if (facCod != null && NumberUtil.igual(chaveVO.asBigDecimal("FACCODIGO"), facCod))
                    {
                        // Keys on visit with another FAC do not change any flag.
                        return EM_VISITA;
                    }
                }

                // Chave reservada
                else if (NumberUtil.igual(statusReservada, statusCod))
                {
                    // Returns on the first reserved key found. A queued FAC gets VEZ_NA_FILA when
                    // the property is available and its FILSEQ is no greater than the number of
                    // reserved keys. Example: with 2 reserved keys, FILSEQ 2 gives VEZ_NA_FILA and
                    // FILSEQ 3 gives NA_FILA.
                    if (naFila)
                    {
                        // É a vez da FAC se o imóvel está disponível e sua posição na fila está dentro das chaves reservadas
                        if (!imovelIndisponivel && NumberUtil.menorIgual(getSequenciaFila(facCod, imvCod), quantChaveReservada(imvCod))) return VEZ_NA_FILA;
                        else return NA_FILA;
                    }
                    else
                    {
                        // Not really needed when a queue exists, since reservado already started
                        // from haFilaEspera; it covers reserved keys left with an empty queue.
                        reservado = true;
                    }
                }

                // Chave pode ser utilizada
                else if (NumberUtil.igual(statusNaImobiliaria, statusCod) || isDispStatusChave(statusCod)) chaveDisponivel = true;
            }

            // Precedence after the loop is queue, reservation, property stage, then key
            // availability. Reaching this line with naFila true means the FAC is queued but no key
            // is in reserved status.
            if(naFila) return NA_FILA;

            if(reservado) return RESERVADO;

            if(imovelIndisponivel) return INDISPONIVEL;

            if(chaveDisponivel) return DISPONIVEL;

            // Reached when no key was at the agency or had a STATDISP status and visits without
            // keys did not apply.
            return INDISPONIVEL;
        }

        //Não controla chaves
        else
        {
            // Possui visita cadastrada com o corretor?
            if (facCod != null)
            {
                try
                {
                    // Without key control, a visit lasts until a return time is written; the
                    // delivered-key code is not checked.
                    WrapperVO imovelFacVO = this.dwf.findByPK("TimImovelFAC", new Object[]{facCod, imvCod});
                    if (imovelFacVO.asBoolean("IPRCHAVE") &&
                            imovelFacVO.asTimestamp("IPRDHDEVCHAVES") == null) return EM_VISITA;
                }
                catch(ObjectNotFoundException ignored)
                {
                    //Não possui visita cadastrada
                    ignored.printStackTrace();
                }
            }

            // Contrato Admin sem chaves e na Grade não permite visita sem chaves
            if (ctrAdmSemChaves && !permiteVisitaSemChv) return SEM_CHAVE;

            // Checked after SEM_CHAVE, so a property without keys reports SEM_CHAVE even when its
            // stage is unavailable.
            if (imovelIndisponivel) return INDISPONIVEL;

            return DISPONIVEL;
        }
    }


    /**
     * Solicita chave para o corretor em um imóvel
     *
     * @param facCod Código da FAC do cliente
     * @param imvCod Código do imóvel para obter as chaves
     * @return Informações (local e descrição) da chave entregue
     * @throws PersistenceException
     * @throws Exception
     */
    public InfoChave solicitarChaveDoImovel(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        // The status computed here both blocks duplicate requests and limits requests to
        // DISPONIVEL or VEZ_NA_FILA; any other status returns the "Não solicitado" texts and
        // writes nothing.
        String status = verificarStatusChaveDoImovel(facCod, imvCod);

        //Já está em visita
        if (StringUtilsImob.safeContains(EM_VISITA, status)) return new InfoChave("Já solicitado", "Já solicitado");

        //Não possui a chave disponível
        if (!StringUtilsImob.safeContains(solicitacaoPossivelList, status)) return new InfoChave("Não solicitado", "Não solicitado");

        //Obtém imóvel
        WrapperVO imovelVO = this.dwf.findByPK("TimImovel", imvCod);

        //Obtém ou cria imóvel da FAC
        WrapperVO imovelFacVO = getOrCreateImovelFacVO(facCod, imvCod);

        // These default texts remain when the property has no location or description filled in.
        InfoChave infoChave = new InfoChave("Não informado", "Não informado");

        // With key control, takes the first key that getChaveDisponivel finds and marks it on
        // visit for this FAC and the current broker, clearing IMBCODIGO and stamping the request
        // time.
        if (controlaChaves)
        {
            //Obtém chave disponível
            WrapperVO chaveVO = getChaveDisponivel(imvCod);

            if (chaveVO != null)
            {
                BigDecimal codChv = chaveVO.asBigDecimal("CODCHV");

                infoChave.setLocal(getLocalChave(chaveVO.asBigDecimal("STATCOD")));
                infoChave.setDescricao(codChv.toString());

                BigDecimal local = chaveVO.asBigDecimal("STATCOD");
                // Saves the prior location so devolverChaveDoImovel can restore it. Example: a key
                // at the agency gets STATCODOLD equal to statusNaImobiliaria. A reserved key keeps
                // the STATCODOLD that reservarChaveDoImovel stored before reserving it.
                if (local != null && !NumberUtil.igual(local, statusReservada)) chaveVO.setProperty("STATCODOLD", local);
                chaveVO.setProperty("STATCOD", statusEmVisita);
                chaveVO.setProperty("FACCODIGO", facCod);
                chaveVO.setProperty("IMBCODIGO", null);
                chaveVO.setProperty("CORCODIGO", getCodCorretor());
                chaveVO.setProperty("DHULTSOL", new Timestamp(System.currentTimeMillis()));
                chaveVO.persist();


                //atualiza código da chave entregue para FAC
                imovelFacVO.setProperty("IPRCHVENTREGUE", codChv);
            }
            else
            {
                // The request still goes through without a key. With IPRCHVENTREGUE null,
                // verificarStatusChaveDoImovel then sees the FAC as on visit through its
                // TimImovelFAC row.
                infoChave.setLocal("Sem chave");
                infoChave.setDescricao("Sem chave");

                //sem chave a ser entregue para FAC
                imovelFacVO.setProperty("IPRCHVENTREGUE", null);
            }

            // Only a FAC whose turn it was leaves the queue; later positions move up by one inside
            // sairDaFila.
            if (VEZ_NA_FILA.equals(status)) sairDaFila(facCod, imvCod);
        }

        else
        {
            //não controlaChaves

            // Verifica sem contrato adm. controla chaves
            if (!contratoComChaves(imvCod))
            {
                // Sem controle de chaves
                infoChave.setLocal("Sem chave");
                // Neither admin contract allows keys, so no location or description is given.
                infoChave.setDescricao("Sem chave");
            }

            else
            {
                // Possui controle de chave
                if (imovelVO.asString("IMVLOCALCHAVES") != null) infoChave.setLocal(MetaUtil.optionLabel("TIMIMV", "IMVLOCALCHAVES", imovelVO.asString("IMVLOCALCHAVES")).replace("\"", ""));
                // Location and description come from the property's own fields when keys are not
                // controlled.
                if (imovelVO.asString("IMVCHAVES") != null) infoChave.setDescricao(imovelVO.asString("IMVCHAVES").trim());
            }
        }


        //Atualiza relacionamento FAC x Imóvel

        imovelFacVO.setProperty("IPRCHAVE", "S");
        // Marks the FAC row as holding keys and clears every return field, so a row left by an
        // earlier visit is reused for the new one.
        imovelFacVO.setProperty("IPRDHENTCHAVES", new Timestamp(System.currentTimeMillis()));
        imovelFacVO.setProperty("IPRCODUSUENT", JapeSessionContext.getRequiredProperty("usuario_logado"));
        imovelFacVO.setProperty("IPRDHDEVCHAVES", null);
        imovelFacVO.setProperty("IPRMOTIVO", null);
        imovelFacVO.setProperty("IPRCODUSUDEV", null);
        imovelFacVO.setProperty("IPRIMOBDEV", null);

        imovelFacVO.persist();


        // Atualiza status do imóvel para "Com o corretor"
        try
        {
            // The session flag is TRUE only while the stage is being changed, and the finally
            // block resets it even if a persist throws.
            JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.TRUE);

            // The current stage is passed to ImovelEstagioHelper.adicionarEstagio before
            // IMVESTAGIO becomes "CA". devolverChaveDoImovel later takes the new stage from
            // ImovelEstagioHelper.removerEstagio.
            ImovelEstagioHelper.adicionarEstagio(imvCod, imovelVO.asString("IMVESTAGIO"));

            imovelVO.setProperty("IMVFACCHAVE", facCod);
            imovelVO.setProperty("IMVESTAGIO", "CA");
            imovelVO.persist();
        }

        finally
        {
            JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.FALSE);
        }

        return infoChave;
    }


    /**
     * Devolução das chaves pelo corretor em um imóvel
     *
     * @param facCod Código da FAC do cliente
     * @param imvCod Código do imóvel para devolução das chaves
     * @return True, caso devolução tenha sido efetuada corretamente
     * @throws PersistenceException
     * @throws Exception
     */
    public boolean devolverChaveDoImovel(BigDecimal facCod, BigDecimal imvCod, BigDecimal iprMotivo, BigDecimal imbCod, String iprObsDevolucao) throws Exception
    {
        // A FAC that is not on visit has nothing to return, so the method writes nothing and
        // returns true, and repeated calls behave the same.
        String status = verificarStatusChaveDoImovel(facCod, imvCod);

        //Não possui chave para devolução
        if (!StringUtilsImob.safeContains(EM_VISITA, status)) return true;


        //Obtém imóvel
        WrapperVO imovelVO = this.dwf.findByPK("TimImovel", imvCod);

        //Obtém ou cria imóvel da FAC
        WrapperVO imovelFacVO = getOrCreateImovelFacVO(facCod, imvCod);


        if (controlaChaves)
        {
            // With no agency given, the key goes to the agency (CORIMOBILIARIA) of the broker
            // found by getCodCorretor.
            if (imbCod == null)
            {
                WrapperVO corretorVO = this.dwf.findByPK("TimCorretor", getCodCorretor());
                imbCod = corretorVO.asBigDecimal("CORIMOBILIARIA");
            }

            // Checked before the key is updated. Queued FACs take over the returned key as
            // reserved; otherwise it goes back to its saved status.
            boolean haReservas = haFilaEspera(imvCod);

            //Atualiza relacionamento Chave x FAC
            BigDecimal chvCod = imovelFacVO.asBigDecimal("IPRCHVENTREGUE");
            if (chvCod != null){
                try {
                    WrapperVO chaveVO = this.dwf.findByPK("TimImovelChaves", chvCod);

                    //Chave pode voltar para a disponibilidade?
                    BigDecimal statusOld = chaveVO.asBigDecimal("STATCODOLD");

                    // Example: a key taken from the agency with nobody queued returns to
                    // STATCODOLD, that is the agency status. With a queue it becomes
                    // statusReservada and keeps STATCODOLD for when the queue empties.
                    chaveVO.setProperty("STATCOD", haReservas ? statusReservada : (statusOld != null ? statusOld : statusNaImobiliaria));
                    chaveVO.setProperty("FACCODIGO", null);
                    chaveVO.setProperty("IMBCODIGO", imbCod);
                    chaveVO.setProperty("CORCODIGO", null);
                    chaveVO.persist();
                } catch (ObjectNotFoundException ignored){
                    // A delivered key code that no longer exists is skipped; the FAC row and
                    // property are still updated.
                    ignored.printStackTrace();
                }
            }

            // Sends expiry times and notices to the queued FACs that now fall within the
            // reserved-key count.
            if (haReservas) notificarAtualizarProximo(imvCod);


            //Atualiza relacionamento FAC x Imóvel
            imovelFacVO.setProperty("IPRIMOBDEV", imbCod);
            // Clearing the delivered key means a later request starts from a clean FAC row.
            imovelFacVO.setProperty("IPRCHVENTREGUE", null);
        }


        //Atualiza relacionamento FAC x Imóvel

        imovelFacVO.setProperty("IPROBSDEVOLUCAO", iprObsDevolucao);
        // Return fields are written in both modes; only the key handling above depends on
        // controlaChaves.
        imovelFacVO.setProperty("IPRMOTIVO", iprMotivo);
        imovelFacVO.setProperty("IPRDHDEVCHAVES", new Timestamp(System.currentTimeMillis()));
        imovelFacVO.setProperty("IPRCODUSUDEV", JapeSessionContext.getRequiredProperty("usuario_logado"));
        imovelFacVO.persist();

        // Remove o estágio "Com o corretor" do imóvel
        try
        {
            JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.TRUE);

            // The session flag is set the same way as in solicitarChaveDoImovel; the property
            // stage becomes whatever removerEstagio returns after "CA" is dropped.
            imovelVO.setProperty("IMVESTAGIO", ImovelEstagioHelper.removerEstagio(imvCod, "CA"));
            imovelVO.setProperty("IMVFACCHAVE", null);
            imovelVO.persist();
        }

        finally
        {
            JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.FALSE);
        }

        return true;
    }


    /**
     * Reserva chave para o corretor em um imóvel
     *
     * @param imvCod Código do imóvel para obter as chaves
     * @return Posição da FAC na fila de reserva
     * @throws PersistenceException
     * @throws Exception
     */
    public String reservarChaveDoImovel(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        // NA_FILA or VEZ_NA_FILA means the FAC is already queued, and it gets back its current
        // position. Only "DI-ER-IN" statuses create a new entry; any other status returns "Não
        // reservado".
        String status = verificarStatusChaveDoImovel(facCod, imvCod);

        //Já está reservado
        if (StringUtilsImob.safeContains(reservaCancelavelList, status)) return getSequenciaFila(facCod, imvCod).toString();

        //Não possui a chave disponível
        if (!StringUtilsImob.safeContains(reservaPossivelList, status)) return "Não reservado";


        //Obtém ou cria imóvel da FAC
        getOrCreateImovelFacVO(facCod, imvCod);


        //Cria item na fila de reserva
        DynamicVO itemFilaVO = this.dwf.getDefaultVO("TimImovelFilaChaves");

        // The new position is the current maximum plus one; an empty queue has a maximum of 0, so
        // the first entry gets 1.
        itemFilaVO.setProperty("FILSEQ", getMaxSequencia(imvCod).add(BigDecimal.ONE));
        itemFilaVO.setProperty("FILIMOVEL", imvCod);
        itemFilaVO.setProperty("FILFAC", facCod);
        itemFilaVO.setProperty("FILDHENT", new Timestamp(System.currentTimeMillis()));

        // An expiry time is set only if the position fits within the reserved plus available keys.
        // Example: 1 reserved and 1 available key give position 2 an expiry time but not position
        // 3, which gets one later from notificarAtualizarProximo.
        if (NumberUtil.menorIgual(itemFilaVO.asBigDecimal("FILSEQ"), quantChaveReservada(imvCod).add(quantChaveDisponivel(imvCod)))){

            // The parameter is taken as a number of hours and multiplied by 3,600,000 ms; intValue
            // of that product is added to the current time.
            BigDecimal tempoExpiracao = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhorexprprior").multiply(new BigDecimal(3600000));//3600000 ms -> 1 hora

            itemFilaVO.setProperty("FILDHEXPIRACAO", new Timestamp(System.currentTimeMillis() + tempoExpiracao.intValue()));
        }

        // The entry must exist before the keys are reserved, so haFilaEspera sees a queue from
        // here on.
        this.dwf.createEntity("TimImovelFilaChaves", itemFilaVO);


        // Every key still free becomes reserved, keeping its earlier status in STATCODOLD.
        // getChavesDisponiveis already leaves out keys on visit or reserved.
        Collection<WrapperVO> chavesColl = getChavesDisponiveis(imvCod);


        for (WrapperVO chaveVO : chavesColl){
            BigDecimal local = chaveVO.asBigDecimal("STATCOD");
            if (local != null && !NumberUtil.igual(local, statusEmVisita)) chaveVO.setProperty("STATCODOLD", local);
            chaveVO.setProperty("STATCOD", statusReservada);
            chaveVO.persist();
        }

        // Returns the new position, for example "1" for the first FAC in an empty queue.
        return itemFilaVO.asBigDecimal("FILSEQ").toString();

    }


    /**
     * Moves a queued FAC to position 1 by raising every lower position by one. Example: A1 B2 C3
     * with C prioritised gives A2 B3 C1. An expiry time is added if the entry had none. Returns 1
     * when the FAC was already first, and 0 when it is not queued. Queue keys are ordered (imvCod,
     * facCod), unlike TimImovelFAC.
     */
    public BigDecimal irParaInicioFila(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {

        try
        {
            BigDecimal tempoExpiracao = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhorexprprior").multiply(new BigDecimal(3600000));//3600000 ms -> 1 hora

            WrapperVO priorizarVO = this.dwf.findByPK("TimImovelFilaChaves", new Object[]{imvCod, facCod});


            BigDecimal seq = priorizarVO.asBigDecimal("FILSEQ");

            // se a FAC está na fila de espera, aumenta sequências anteriores
            if (NumberUtil.maior(seq, BigDecimal.ONE)){
                Collection<WrapperVO> antReservasList = getItensDaFila(imvCod, seq, OperadoresFila.ANTERIORES);

                for (WrapperVO reservaVO : antReservasList){
                    reservaVO.setProperty("FILSEQ", reservaVO.asBigDecimal("FILSEQ").add(BigDecimal.ONE));
                    reservaVO.persist();
                }

                priorizarVO.setProperty("FILSEQ", BigDecimal.ONE);
                if (priorizarVO.asTimestamp("FILDHEXPIRACAO") == null) priorizarVO.setProperty("FILDHEXPIRACAO", new Timestamp(System.currentTimeMillis() + tempoExpiracao.intValue()));
                priorizarVO.persist();
            }

            return BigDecimal.ONE;


        }
        catch(ObjectNotFoundException e)
        {
            //FAC não está na fila
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }


    /**
     * Only acts when more FACs are queued than there are reserved keys; otherwise the position is
     * returned unchanged.
     */
    public BigDecimal irParaFimFila(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        try
        {
            WrapperVO despriorizarVO = this.dwf.findByPK("TimImovelFilaChaves", new Object[]{imvCod, facCod});

            BigDecimal seq = despriorizarVO.asBigDecimal("FILSEQ");

            //Há mais FACs na fila do que chaves reservadas?
            if (NumberUtil.menor(quantChaveReservada(imvCod), getMaxSequencia(imvCod))){

                //diminui sequências dos próximos
                Collection<WrapperVO> proxReservasList = getItensDaFila(imvCod, seq, OperadoresFila.PROXIMOS);

                for (WrapperVO reservaVO : proxReservasList){
                    reservaVO.setProperty("FILSEQ", reservaVO.asBigDecimal("FILSEQ").subtract(BigDecimal.ONE));
                    reservaVO.persist();
                }


                // Later entries move up by one and this FAC moves past them all, to the last
                // position. Example: position 1 of 3 makes B and C positions 1 and 2 and this FAC
                // 1 + 2 = 3. Its expiry is then cleared and its broker notified before the new
                // front of the queue is notified.
                seq = seq.add(new BigDecimal(proxReservasList.size()));
                despriorizarVO.setProperty("FILSEQ", seq);
                despriorizarVO.persist();
                notificarAtualizarDespriorizado(facCod, imvCod);
                notificarAtualizarProximo(imvCod);
            }

            return seq;
        }
        catch(ObjectNotFoundException e)
        {
            //FAC não está na fila
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }


    /**
     * Removes the FAC's entry and moves every later entry up by one, keeping positions contiguous.
     * Returns false when the FAC is not queued.
     */
    public boolean sairDaFila(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        try {
            WrapperVO excluirVO = this.dwf.findByPK("TimImovelFilaChaves", new Object[]{imvCod, facCod});
            BigDecimal seq = excluirVO.asBigDecimal("FILSEQ");

            excluirVO.remove();

            Collection<WrapperVO> proxReservasList = getItensDaFila(imvCod, seq, OperadoresFila.PROXIMOS);

            for (WrapperVO reservaVO : proxReservasList){
                reservaVO.setProperty("FILSEQ", reservaVO.asBigDecimal("FILSEQ").subtract(BigDecimal.ONE));
                reservaVO.persist();
            }

            // se não tiver mais reservas
            if (proxReservasList.isEmpty() && !haFilaEspera(imvCod))
            {
                // With the queue empty, reserved keys go back to STATCODOLD, or to the agency when
                // none was saved. This mirrors devolverChaveDoImovel.
                Collection<WrapperVO> chaveList = getChavesReservadas(imvCod);
                for (WrapperVO chaveVO : chaveList){
                    BigDecimal statusOld = chaveVO.asBigDecimal("STATCODOLD");
                    chaveVO.setProperty("STATCOD", statusOld != null ? statusOld : statusNaImobiliaria);
                    chaveVO.persist();
                }
            }
            //se a posição da FAC não está fora da faixa de reservas
            else if (NumberUtil.menorIgual(seq, quantChaveReservada(imvCod))){
                // A vacated position within the reserved-key count lets the next FAC in; for
                // example, leaving position 1 of 3 with 1 reserved key notifies the new position
                // 1.
                notificarAtualizarProximo(imvCod);
            }

            return true;
        }
        catch(ObjectNotFoundException e)
        {
            //FAC não está na fila
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Every queue entry of the property, in whatever order the finder returns them.
     */
    public Collection<WrapperVO> getItensDaFila(BigDecimal imvCod) throws Exception
    {
        return getItensDaFila(imvCod, null, OperadoresFila.TODOS);
    }


    private Collection<WrapperVO> getItensDaFila(BigDecimal imvCod, BigDecimal seq, OperadoresFila operacao) throws Exception
    {
        StringBuilder where = new StringBuilder();
        where.append(" FILIMOVEL = ? ");

        if (operacao == OperadoresFila.TODOS)
        {
            return this.dwf.findByFinder("TimImovelFilaChaves", where.toString(), imvCod);
        }

       if (operacao == OperadoresFila.PROXIMOS)
       {
            where.append(" AND FILSEQ > ? ");
        }
        else if (operacao == OperadoresFila.ANTERIORES)
        {
            where.append(" AND FILSEQ < ? ");
        }

        return this.dwf.findByFinder("TimImovelFilaChaves", where.toString(), new Object[]{imvCod, seq});

    }


    /**
     * Finds or creates the TimImovelFAC row keyed (facCod, imvCod), so requests and reservations
     * can always write to it.
     */
    private WrapperVO getOrCreateImovelFacVO(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        WrapperVO imovelFacVO;

        try {
            imovelFacVO = this.dwf.findByPK("TimImovelFAC", new Object[]{facCod, imvCod});
        }
        catch(ObjectNotFoundException e)
        {
            //Relacionamento ainda não existe, cria
            DynamicVO vo = this.dwf.getDefaultVO("TimImovelFAC");
            vo.setProperty("IPRFAC", facCod);
            vo.setProperty("IPRIMOVEL", imvCod);
            imovelFacVO = this.dwf.createEntity("TimImovelFAC", vo);
        }

        return imovelFacVO;
    }


    /**
     * Matches keys that are not on visit and are either reserved, at the agency or have a STATDISP
     * status. Unlike getChavesDisponiveis, reserved keys are included, so a FAC whose turn it is
     * can take one. Returns null when nothing matches. When several match, the choice depends on
     * the finder's order.
     */
    private WrapperVO getChaveDisponivel(BigDecimal imvCod) throws Exception
    {
        //Obtém Chave Disponível
        StringBuilder where = new StringBuilder();
        where.append(" IMVCODIGO = ? ");
        where.append(" AND STATCOD NOT IN (?) ");
        where.append(" AND ( ");
        where.append(" 	STATCOD IN (?,?) ");
        where.append(" 	OR STATCOD IN (SELECT STATCOD FROM TIMSTATCHV WHERE STATDISP = 'S') ");
        where.append(" ) ");

        try
        {
            Collection<WrapperVO> chavesColl = this.dwf.findByFinder("TimImovelChaves", where.toString(), new Object[]{imvCod, statusEmVisita, statusReservada, statusNaImobiliaria});
            return chavesColl.iterator().next();
        }
        catch (java.util.NoSuchElementException empty)
        {
            empty.printStackTrace();
            return null;
        }
    }


    /**
     * Verifica se há reservas de chaves para um imóvel.
     *
     * @param imvCod
     * @return
     * @throws Exception
     */
    public boolean haFilaEspera(BigDecimal imvCod) throws Exception
    {
        // True when the highest queue position is above 0; an empty queue yields 0 through
        // getValueOrZero.
        return NumberUtil.maiorQueZero(getMaxSequencia(imvCod));
    }


    /**
     * Description of a key status, used as the key's location text; "Não informado" when the
     * status code is unknown.
     */
    public String getLocalChave(BigDecimal statusCod) throws Exception
    {
        try
        {
            WrapperVO statusVO = this.dwf.findByPK("TimStatusChv", statusCod);
            return statusVO.asString("STATDESCRICAO");
        }
        catch(ObjectNotFoundException e)
        {
            e.printStackTrace();
            return "Não informado";
        }
    }


    /**
     * Keys that are neither on visit nor reserved and are either at the agency or have a STATDISP
     * status. The four values fill the four placeholders in order.
     */
    private Collection<WrapperVO> getChavesDisponiveis(BigDecimal imvCod) throws Exception
    {
        StringBuilder where = new StringBuilder();
        where.append(" IMVCODIGO = ? ");
        where.append(" AND STATCOD NOT IN (?,?) ");
        where.append(" AND ( ");
        where.append(" 	STATCOD = ? ");
        where.append(" 	OR STATCOD IN (SELECT STATCOD FROM TIMSTATCHV WHERE STATDISP = 'S') ");
        where.append(" ) ");

        return this.dwf.findByFinder("TimImovelChaves", where.toString(), new Object[]{imvCod, statusEmVisita, statusReservada, statusNaImobiliaria});
    }


    /**
     * Counts the same key rows that getChavesDisponiveis returns, or 0 when the count is null.
     */
    private BigDecimal quantChaveDisponivel(BigDecimal imvCod) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(CODCHV) ");
        sql.append("FROM TIMCHV ");
        sql.append("WHERE IMVCODIGO = ? ");
        sql.append("AND STATCOD NOT IN (?,?) ");
        sql.append("AND ( ");
        sql.append(" 	STATCOD = ? ");
        sql.append(" 	OR STATCOD IN (SELECT STATCOD FROM TIMSTATCHV WHERE STATDISP = 'S') ");
        sql.append(" ) ");

        return BigDecimalUtil.getValueOrZero(Query.findBigDecimal(sql.toString(), new Object[]{imvCod, statusEmVisita, statusReservada, statusNaImobiliaria}));
    }


    /**
     * Keys in reserved status only, used to release them when the queue empties.
     */
    private Collection<WrapperVO> getChavesReservadas(BigDecimal imvCod) throws Exception
    {
        StringBuilder where = new StringBuilder();
        where.append(" IMVCODIGO = ? ");
        where.append(" AND STATCOD = ? ");

        return this.dwf.findByFinder("TimImovelChaves", where.toString(), new Object[]{imvCod, statusReservada});
    }


    /**
     * Number of reserved keys. It bounds how many queue positions count as "their turn" in
     * verificarStatusChaveDoImovel, sairDaFila and notificarAtualizarProximo.
     */
    private BigDecimal quantChaveReservada(BigDecimal imvCod) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(CODCHV) ");
        sql.append("FROM TIMCHV ");
        sql.append("WHERE IMVCODIGO = ? ");
        sql.append("AND STATCOD = ?");

        return BigDecimalUtil.getValueOrZero(Query.findBigDecimal(sql.toString(), new Object[]{imvCod, statusReservada}));
    }


    /**
     * All key rows of the property, whatever their status.
     */
    private Collection<WrapperVO> getChaves(BigDecimal imvCod) throws Exception
    {
        StringBuilder where = new StringBuilder();
        where.append(" IMVCODIGO = ? ");

        return this.dwf.findByFinder("TimImovelChaves", where.toString(), imvCod);
    }


    /**
     * Total key rows of the property, or 0 when the count is null.
     */
    public BigDecimal quantChave(BigDecimal imvCod) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(CODCHV) ");
        sql.append("FROM TIMCHV ");
        sql.append("WHERE IMVCODIGO = ?");

        return BigDecimalUtil.getValueOrZero(Query.findBigDecimal(sql.toString(), imvCod));
    }




    /**
     * The STATDISP flag of a key status; an unknown status counts as unavailable.
     */
    public boolean isDispStatusChave(BigDecimal statusCod) throws Exception
    {
        try
        {
            WrapperVO statusVO = this.dwf.findByPK("TimStatusChv", statusCod);
            return statusVO.asBoolean("STATDISP");
        }
        catch(ObjectNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * A null FAC is never in the queue; otherwise queue membership is a primary-key hit on
     * (imvCod, facCod).
     */
    public boolean isNaFila(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        if (facCod == null) return false;

        try
        {
            this.dwf.findByPK("TimImovelFilaChaves", new Object[]{imvCod, facCod});
            return true;
        }
        catch(ObjectNotFoundException e)
        {
            return false;
        }
    }


    /**
     * Queue position of the FAC, or 0 when it is not queued or the position is null.
     */
    public BigDecimal getSequenciaFila(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        try
        {
            WrapperVO itemFilaVO = this.dwf.findByPK("TimImovelFilaChaves", new Object[]{imvCod, facCod});
            return itemFilaVO.asBigDecimalOrZero("FILSEQ");
        }
        catch(ObjectNotFoundException e)
        {
            return BigDecimal.ZERO;
        }
    }


    public BigDecimal getPrimeiraFacFila(BigDecimal imvCod) throws Exception
    {
        try
        {
            // Positions below 2 select only position 1; an empty result returns 0 instead of a FAC
            // code.
            WrapperVO itemFilaVO = getItensDaFila(imvCod, new BigDecimal(2), OperadoresFila.ANTERIORES).iterator().next();
            return itemFilaVO.asBigDecimal("FILFAC");
        }
        catch(java.util.NoSuchElementException e)
        {
            return BigDecimal.ZERO;
        }
    }


    /**
     * Highest position in the queue, or 0 when empty. Because the shifting methods keep positions
     * contiguous from 1, it also equals the number of queued FACs.
     */
    public BigDecimal getMaxSequencia(BigDecimal imvCod) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT MAX(FILSEQ) ");
        sql.append("FROM TIMFILCHV ");
        sql.append("WHERE FILIMOVEL = ?");

        return BigDecimalUtil.getValueOrZero(Query.findBigDecimal(sql.toString(), imvCod));
    }


    /**
     * True when either the sale or the rental admin contract exists and does not have ADMSEMCHAVES
     * set. A null or unknown property, or missing contracts, give false.
     */
    private boolean contratoComChaves(BigDecimal imvCod) throws Exception
    {
        if (imvCod == null) return false;

        //Pega imóvel
        WrapperVO imovelVO = null;
        try{
            imovelVO = this.dwf.findByPK("TimImovel", imvCod);
        } catch (ObjectNotFoundException e){
            e.printStackTrace();
            return false;
        }

        //Pega código do contrato de administração de ambos
        BigDecimal codAdmVenda = imovelVO.asBigDecimal("IMVULTADMVENDA");
        BigDecimal codAdmLoc   = imovelVO.asBigDecimal("IMVULTADM");

        //Verifica Contrato de Administração para Vendas e Locação
        WrapperVO contratoAdmVendaVO = null;
        WrapperVO contratoAdmLocVO = null;

        if (codAdmVenda != null) try	{contratoAdmVendaVO = this.dwf.findByPK("TimContratoAdm", codAdmVenda);}	catch (ObjectNotFoundException ignored) {}
        if (codAdmLoc != null)   try	{contratoAdmLocVO = this.dwf.findByPK("TimContratoAdm", codAdmLoc);}		catch (ObjectNotFoundException ignored) {}

        return (contratoAdmVendaVO != null && !contratoAdmVendaVO.asBoolean("ADMSEMCHAVES")) || (contratoAdmLocVO != null && !contratoAdmLocVO.asBoolean("ADMSEMCHAVES"));
    }


    /**
     * Uses the logged broker's code, falling back to a parameter. Either way the broker must
     * exist, or a registered model error is thrown.
     */
    public BigDecimal getCodCorretor() throws Exception
    {
        TimAuthenticationInfo authHelper = new TimAuthenticationInfo();

        BigDecimal corCodigo = authHelper.getCorCodigo();

        if (corCodigo == null)
        {
            corCodigo = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcorfacrap");
        }

        try
        {
            this.dwf.findByPK("TimCorretor", corCodigo);
        }
        catch (ObjectNotFoundException e)
        {
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01272", new MGEModelException("O corretor informado no parâmetro \"TIMCORFACRAP\" não existe, vincule um corretor válido para continuar."));
        }

        return corCodigo;
    }


    public boolean isInteressado(BigDecimal facCod, BigDecimal imvCod) throws PersistenceException, Exception
    {
        // A FAC counts as interested when it has a TimImovelFAC row for the property; a null FAC
        // never does.
        if(facCod == null) return false;

        try
        {
            this.dwf.findByPK("TimImovelFAC", new Object[]{facCod, imvCod});
            return true;
        }
        catch(ObjectNotFoundException e)
        {
            return false;
        }
    }



    /**
     * Notifica o proximo corretor para atualizar as chaves do imóvel
     *
     * @param imvCod
     * @throws Exception
     */
    public void notificarAtualizarProximo(BigDecimal imvCod) throws Exception
    {
        // Queue entries below reserved-key count + 1 are the ones whose turn it is. Example: 2
        // reserved keys select positions 1 and 2.
        BigDecimal tempoExpiracao = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhorexprprior").multiply(new BigDecimal(3600000));//3600000 ms -> 1 hora

        BigDecimal seq = quantChaveReservada(imvCod).add(BigDecimal.ONE);
        Collection<WrapperVO> itemFilaColl = getItensDaFila(imvCod, seq, OperadoresFila.ANTERIORES);

        String titulo = "Chaves liberadas para visita!";

        StringBuilder dica = new StringBuilder();
        dica.append("Agora você já pode marcar uma visita ao imóvel, entre em contato com o cliente.");

        for (WrapperVO itemFilaVO : itemFilaColl){

            // Only entries without an expiry time are stamped and notified, so calling this again
            // does not resend notices to FACs already told.
            if (itemFilaVO.asTimestamp("FILDHEXPIRACAO") == null){
                Timestamp horaExpiracao = new Timestamp(System.currentTimeMillis() + tempoExpiracao.intValue());
                itemFilaVO.setProperty("FILDHEXPIRACAO", horaExpiracao);
                itemFilaVO.persist();

                BigDecimal facCod = itemFilaVO.asBigDecimal("FILFAC");

                StringBuilder mensagem = new StringBuilder();
                mensagem.append("O imóvel " + imvCod + " já possui chave disponível para o cliente da FAC " + facCod + ". ");
                mensagem.append("A reserva expira em " + new SimpleDateFormat("dd/MM/yyyy").format(horaExpiracao));
                mensagem.append(" às " + new SimpleDateFormat("HH:mm").format(horaExpiracao));


                ArrayList<AvisoSistemaHelper.Destinatario> destinatarios = new ArrayList<AvisoSistemaHelper.Destinatario>();

                try
                {
                    WrapperVO facVO = this.dwf.findByPK("TimFichaAtendimentoCliente", facCod);
                    // The notice goes to the first user whose CORCODIGO matches the FAC's broker.
                    // A missing FAC or user only skips the notice; the expiry time is already
                    // persisted.
                    WrapperVO usuario = this.dwf.findByFinder("Usuario", "CORCODIGO = ?", facVO.asBigDecimal("FACCORRETOR")).iterator().next();

                    AvisoSistemaHelper.Destinatario destinatario = new AvisoSistemaHelper.Destinatario(usuario.asBigDecimal("CODUSU"), AvisoSistemaHelper.Tipo.USUARIO);
                    destinatarios.add(destinatario);

                    AvisoSistemaHelper.enviarAviso(new BigDecimal(3), destinatarios, titulo, mensagem.toString(), dica.toString());
                }
                catch (ObjectNotFoundException ignored)
                {
                    ignored.printStackTrace();
                }
                catch (java.util.NoSuchElementException ignored)
                {
                    ignored.printStackTrace();
                }
            }
        }
    }



    /**
     * Notifica o corretor sobre a perda de prioridade da FAC dele sobre um determinado imóvel.
     *
     * @param facCod
     * @param imvCod
     * @throws Exception
     */
    private void notificarAtualizarDespriorizado(BigDecimal facCod, BigDecimal imvCod) throws Exception
    {
        // The FAC's expiry is cleared so notificarAtualizarProximo can give it a fresh one when
        // its turn comes again. The message reports the position set by irParaFimFila.
        WrapperVO itemFilaVO = null;

        try
        {
            itemFilaVO = this.dwf.findByPK("TimImovelFilaChaves", new Object[]{imvCod, facCod});
        }
        catch (ObjectNotFoundException ignored)
        {
            ignored.printStackTrace();
        }

        if (itemFilaVO != null){
            itemFilaVO.setProperty("FILDHEXPIRACAO", null);
            itemFilaVO.persist();

            String titulo = "Reserva de chaves expirada!";

            StringBuilder mensagem = new StringBuilder();
            mensagem.append("O reserva de chave do imóvel " + imvCod + " para o cliente da FAC " + facCod + " expirou. ");
            mensagem.append("Agora esta FAC é a " + itemFilaVO.asBigDecimal("FILSEQ") + "ª da fila de reserva.");

            StringBuilder dica = new StringBuilder();
            dica.append("Você será notificado quando for a vez desta FAC novamente.");


            ArrayList<AvisoSistemaHelper.Destinatario> destinatarios = new ArrayList<AvisoSistemaHelper.Destinatario>();

            try
            {
                WrapperVO facVO = this.dwf.findByPK("TimFichaAtendimentoCliente", facCod);
                // Recipient lookup is the same as in notificarAtualizarProximo, and a missing FAC
                // or user skips the notice without failing the call.
                WrapperVO usuario = this.dwf.findByFinder("Usuario", "CORCODIGO = ?", facVO.asBigDecimal("FACCORRETOR")).iterator().next();

                AvisoSistemaHelper.Destinatario destinatario = new AvisoSistemaHelper.Destinatario(usuario.asBigDecimal("CODUSU"), AvisoSistemaHelper.Tipo.USUARIO);
                destinatarios.add(destinatario);

                AvisoSistemaHelper.enviarAviso(new BigDecimal(3), destinatarios, titulo, mensagem.toString(), dica.toString());
            }
            catch (ObjectNotFoundException ignored)
            {
                ignored.printStackTrace();
            }
            catch (java.util.NoSuchElementException ignored)
            {
                ignored.printStackTrace();
            }
        }
    }

}
