/*
 * Builds the response for a map screen of the record whose key is the lotcodigo request attribute.
 * getMapa opens a JapeSession and can attach the stored map image as Base64, along with its pixel
 * size and a marker circle size. It then appends one lote element per TIMLTE row that has X and Y
 * coordinates, each with a multi-line label, and finally sets a delayRefresh attribute on the
 * response body. The session is closed in a finally block whether or not a step throws. The
 * SessionContext kept by setSessionContext is what throwExceptionRollingBack hands on to
 * SPBeanUtils.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.FileUtils;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.RepositoryUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.imageio.ImageIO;

import org.jdom.Element;

public class TimMapaDisponibSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Container context stored by setSessionContext and passed on by throwExceptionRollingBack, so
	 * it stays null until the container has called setSessionContext.
	 */
	protected SessionContext context;

	public void getMapa(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		BigDecimal lotCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "lotcodigo");
		// When apenas-lotes is true the image block is skipped entirely, and only the lote
		// elements and delayRefresh are written.
		boolean apenasLotes = XMLUtils.getAttributeAsBoolean(params, "apenas-lotes");

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacadeW dwf = EntityFacadeW.newDWF();

			// *********** Mapa ***********
			if (!apenasLotes) {
				String pastaMapa = MGEParameters.requiredAsString("mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timpmaplot");
				// The parameter is compared with the literal text "null", which is treated as not
				// configured and aborts with TIM_E01252 before any file is touched.
				if ("null".equals(pastaMapa)) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01252",
							new MGEModelException("Para continuar configure o parâmetro \"TIMPMAPLOT\" com a pasta "
									+ "onde estão as pastas dos mapas dos loteamentos"));
				}
				// Builds the repository path from the folder and the lot code, e.g. folder mapas
				// and lot 12 give /mapas/12, so the image read is /mapas/12/mapa.jpg.
				pastaMapa = "/" + pastaMapa + "/" + lotCodigo;

				File mapaFile = RepositoryUtils.getFile(pastaMapa + "/mapa.jpg");
				// A missing or zero-length file is not an error: the response simply carries no
				// mapa element.
				if ((mapaFile.exists()) && (mapaFile.length() > 0)) {
					byte[] mapaData = FileUtils.readBytes(mapaFile);

					// The bytes are decoded only to learn width and height; the original file
					// bytes, not a re-encoded image, are what gets sent.
					BufferedImage mapaBuf = ImageIO.read(new ByteArrayInputStream(mapaData));

					StringBuilder sqlLot = new StringBuilder();
					sqlLot.append(" SELECT LOTCIRCLESIZE ");
					sqlLot.append(" FROM TIMLOT ");
					sqlLot.append(" WHERE LOTCODIGO = ? ");

					ResultSetVisitor rsetLot = new ResultSetVisitor();
					Query queryLot = new Query(dwf.getDWF(), sqlLot.toString(), lotCodigo, rsetLot);
					queryLot.execute();

					// Falls back to 15 when the LOTCIRCLESIZE value comes back null.
					BigDecimal circleSize = BigDecimalUtil
							.getValue((BigDecimal) rsetLot.getFirstValue("LOTCIRCLESIZE"), BigDecimal.valueOf(15L));

					Element mapaElem = XMLUtils.buildCDATAElement("mapa", Base64Impl.encode(mapaData));
					mapaElem.setAttribute("w", String.valueOf(mapaBuf.getWidth()));
					mapaElem.setAttribute("h", String.valueOf(mapaBuf.getHeight()));
					mapaElem.setAttribute("c", String.valueOf(circleSize));

					ctx.getBodyElement().addContent(mapaElem);
				}
			}

			// Only rows with both LTEX and LTEY are selected, so lots without a position never get
			// a marker. NVL turns a missing lot number into '00' and a missing situation into
			// 'NI', which lets the attribute code below read LTELOTE and LTESITUACAO without null
			// checks.
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT  ");
			sql.append(" 	CAST(LTECODIGO AS DECIMAL(12))LTECODIGO, ");
			sql.append(" 	NVL(TimTrim(LTELOTE), '00')LTELOTE, ");
			sql.append(" 	NVL(LTESITUACAO, 'NI')LTESITUACAO, ");
			sql.append(" 	${USER.NAME}.OPTION_LABEL('TIMLTE','LTESITUACAO',LTESITUACAO) LABEL, ");
			sql.append(" 	LTEX, ");
			sql.append(" 	LTEY, ");
			sql.append(" 	TimToCharCurrency(ROUND(LTEAREA*LTEPRECODOMETRO,2)) VLRLOTE, ");
			sql.append(" 	NVL(LTEESQUINA,'N') ESQUINA, ");
			sql.append(" 	LTEQUADRA ");
			sql.append(" FROM TIMLTE  ");
			sql.append(" WHERE LTELOTEAMENTO = ? ");
			sql.append(" AND LTEX IS NOT NULL ");
			sql.append(" AND LTEY IS NOT NULL ");

			ResultSetVisitor rsetv = new ResultSetVisitor();
			Query query = new Query(dwf.getDWF(), sql.toString(), lotCodigo, rsetv);
			query.execute();

			// One builder is reused for every row and cleared with setLength(0) at the start of
			// each iteration.
			StringBuilder label = new StringBuilder();
			String tempValue = null;

			Element lote = null;
			for (Map<String, Object> row : rsetv.getRows()) {
				lote = new Element("lote");

				label.setLength(0);
				label.append("Lote: ");
				label.append(StringUtils.getNullAsEmpty((String) row.get("LTELOTE")));
				label.append("\n");

				label.append("Quadra: ");
				tempValue = StringUtils.getNullAsEmpty((String) row.get("LTEQUADRA"));
				label.append(tempValue.isEmpty() ? "Não Informada" : tempValue);
				label.append("\n");

				label.append("Situação: ");
				// The characters <, /, > and double quote are removed from the option label; a
				// label left empty after that is shown as Não Informada.
				tempValue = StringUtils.getNullAsEmpty((String) row.get("LABEL")).replaceAll("[</>\"]", "").trim();
				if (!tempValue.isEmpty()) {
					label.append(tempValue);
				} else {
					label.append("Não Informada");
				}
				label.append("\n");

				label.append("Valor: ");
				// VLRLOTE is area times price per metre, rounded to two places and formatted in
				// SQL; the R$ prefix is added only when that text is not blank.
				tempValue = StringUtils.getNullAsEmpty((String) row.get("VLRLOTE")).trim();
				if (!tempValue.isEmpty()) {
					label.append("R$ ");
					label.append(tempValue);
				} else {
					label.append("Não Informado");
				}
				label.append("\n");

				label.append("Esquina: ");
				tempValue = StringUtils.getNullAsEmpty((String) row.get("ESQUINA")).trim();
				// Only the exact value S counts as a corner; N, blank or any other text prints
				// Não.
				if ("S".equals(tempValue)) {
					label.append("Sim");
				} else {
					label.append("Não");
				}
				lote.setAttribute("LABEL", label.toString());

				// Strips the same characters plus every non-digit, e.g. lot 12A becomes 12, while
				// the '00' default stays 00.
				lote.setAttribute("LTELOTE", ((String) row.get("LTELOTE")).replaceAll("[</>\"\\D]", ""));
				lote.setAttribute("LTECODIGO", ((BigDecimal) row.get("LTECODIGO")).toString());
				lote.setAttribute("LTESITUACAO", (String) row.get("LTESITUACAO"));
				// Coordinates are written with toString of whatever type the query returns for
				// them.
				lote.setAttribute("x", row.get("LTEX").toString());
				lote.setAttribute("y", row.get("LTEY").toString());
				ctx.getBodyElement().addContent(lote);
			}

			// The refresh delay comes from a parameter and defaults to 60000 when that is unset;
			// it is written on the body element itself, not on a child.
			BigDecimal delayRefresh = BigDecimalUtil.getValue(MGEParameters.asBigDecimal("mge.timlte",
					"br.com.meldaria.timloteamento.parametro.timdelmdisp"), BigDecimal.valueOf(60000L));
			ctx.getBodyElement().setAttribute("delayRefresh", delayRefresh.toString());

		} finally {
			JapeSession.close(hnd);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Rolls back through SPBeanUtils using the stored context, so it depends on setSessionContext
	 * having run first.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
