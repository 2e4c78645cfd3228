/*
 * Static helpers that link a property record (TimImovel) to a PedidoPorEvento record holding its
 * photo folder. They build the FTP and repository paths for that folder from system parameters,
 * regenerate thumbnails and build download links. vincularPedidoEventoFTP creates or refreshes the
 * linked record with values from buildEventoFotosFTP, which calls pathImovelFTP.
 * getPedidoEventoImovel looks the link up and can call vincularPedidoEventoFTP first to create it.
 * gerarThumbnails relies on that lookup, empties the thumb subfolder and passes the single record
 * number to ThumbnailsManager.
 */
package br.com.meldaria.timimob.model.fotos;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.RepositoryUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class FotosImovelHelper {

  /**
   * Returns the NUPEV linked to the property. A missing or zero NUPEV on the property means there
   * is no link yet: a new PedidoPorEvento is created from buildEventoFotosFTP, and its key is
   * stored back on the property. Otherwise the existing record is overwritten with freshly built
   * values, so a changed path parameter takes effect on the next call.
   */
  public static BigDecimal vincularPedidoEventoFTP(BigDecimal codImv) throws Exception {
    EntityFacadeW dwf = EntityFacadeW.newDWF();
    WrapperVO imovelVO = dwf.findEntityByPrimaryKey("TimImovel", codImv);
    BigDecimal nuPev = imovelVO.asBigDecimalOrZero("NUPEV");

    if (BigDecimal.ZERO.compareTo(nuPev) == 0) {
      DynamicVO ftpVO = dwf.getDefaultValueObjectInstance("PedidoPorEvento");

      for (Map.Entry<String, Object> entry : buildEventoFotosFTP(codImv).entrySet()) {
        ftpVO.setProperty(entry.getKey(), entry.getValue());
      }

      dwf.createEntity("PedidoPorEvento", ftpVO);

      // The key is read only after createEntity, which is where it gets filled. If it is still
      // null, the property stays unlinked and null is returned.
      nuPev = ftpVO.asBigDecimal("NUPEV");

      if (nuPev != null) {
        imovelVO.setProperty("NUPEV", nuPev);
        imovelVO.persist();
      }
    } else {
      WrapperVO ftpVO = dwf.findEntityByPrimaryKey("PedidoPorEvento", nuPev);

      for (Map.Entry<String, Object> entry : buildEventoFotosFTP(codImv).entrySet()) {
        ftpVO.setProperty(entry.getKey(), entry.getValue());
      }

      ftpVO.persist();
    }
    return nuPev;
  }

  public static String pathImovelFTP(BigDecimal imvCodigo) throws Exception {
    String caminhoFtpFotosImovel = (String) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timftpfotimov");
    if (StringUtils.getEmptyAsNull(caminhoFtpFotosImovel) == null) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01394", new MGEModelException("Parâmetro não informado:\"timftpfotimov\"."));
    }
    // Pads the code to seven digits, so a parameter of /fotos and code 42 give /fotos/0000042/.
    // intValue drops any fraction of the code.
    caminhoFtpFotosImovel = caminhoFtpFotosImovel + "/" + String.format("%07d", new Object[] { Integer.valueOf(imvCodigo.intValue()) }) + '/';
    return caminhoFtpFotosImovel;
  }

  public static File pathImovelFotos(BigDecimal imvcodigo) throws Exception {
    return new File(SWRepositoryUtils.getBaseFolder(), pathImovelRepo(imvcodigo));
  }

  public static String pathImovelRepo(BigDecimal imvCodigo) throws Exception {
    String caminhoRepoFotosImovel = (String) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timpathrepimov");
    if (StringUtils.getEmptyAsNull(caminhoRepoFotosImovel) == null) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01395", new MGEModelException("Parâmetro não informado:\"timpathrepimov\"."));
    }
    caminhoRepoFotosImovel = caminhoRepoFotosImovel + "/" + String.format("%07d", new Object[] { Integer.valueOf(imvCodigo.intValue()) }) + '/';
    // Collapses doubled slashes, so a parameter ending in / that yields repo//0000042/ becomes
    // repo/0000042/. There is only one pass, so three slashes in a row leave two.
    caminhoRepoFotosImovel = caminhoRepoFotosImovel.replace("//", "/");
    return caminhoRepoFotosImovel;
  }

  public static String getPastaPedidoEvento(BigDecimal imvCodigo, boolean createIfNotExists) throws Exception {
    // Appends the platform separator to the CAMINHOPASTA stored on the linked record. That record
    // must exist or be creatable through createIfNotExists.
    return getPedidoEventoImovel(imvCodigo, createIfNotExists).asString("CAMINHOPASTA") + File.separator;
  }

  public static WrapperVO getPedidoEventoImovel(BigDecimal imvCodigo, boolean createIfNotExists) throws Exception {
    WrapperVO ftpVO = getPedidoEventoImovel(imvCodigo);

    // Creates the link only when asked, then queries again so the returned wrapper reflects the
    // persisted record.
    if (ftpVO == null && createIfNotExists) {
      vincularPedidoEventoFTP(imvCodigo);
      ftpVO = getPedidoEventoImovel(imvCodigo);
    }
    return ftpVO;
  }

  public static WrapperVO getPedidoEventoImovel(BigDecimal imvCodigo) throws Exception {
    // Finds the PedidoPorEvento whose NUPEV equals the one stored on the TIMIMV row with this
    // code. The query is limited to one result and returns null when the property has no link.
    FinderWrapper finder = new FinderWrapper("PedidoPorEvento", " EXISTS ( SELECT NULL FROM TIMIMV WHERE IMVCODIGO = ? AND NUPEV = this.NUPEV ) ", new Object[] { imvCodigo });
    finder.setMaxResults(1);
    Collection pedList = EntityFacadeW.newDWF().findByDynamicFinder(finder);
    if (pedList.isEmpty()) {
      return null;
    }
    return (WrapperVO) pedList.iterator().next();
  }

  public static Map<String, Object> buildEventoFotosFTP(BigDecimal imvCodigo) throws Exception {
    // Builds the field values copied onto the PedidoPorEvento in both branches of
    // vincularPedidoEventoFTP; the parameters are re-read on every call.
    BigDecimal nuNota = (BigDecimal) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timftpfotnota");
    Map<String, Object> pev = new HashMap();
    pev.put("OBSCLIENTE", "Fotos do imóvel código " + imvCodigo.toString());
    pev.put("CAMINHOPASTA", pathImovelFTP(imvCodigo));
    pev.put("NUNOTA", nuNota);
    return pev;
  }

  public static void gerarThumbnails(BigDecimal imvCodigo) throws Exception {
    DynamicVO ftpVO = getPedidoEventoImovel(imvCodigo, true);
    BigDecimal nupev = ftpVO.asBigDecimal("NUPEV");
    String path = ftpVO.asString("CAMINHOPASTA");
    File pastaFotos = RepositoryUtils.getFile(path);
    pastaFotos.mkdirs();

    File thumbDir = new File(pastaFotos, "thumb");
    // Deleting the folder first means generation starts from an empty thumb folder.
    FileUtils.deleteDirectory(thumbDir);
    thumbDir.mkdirs();

    PedidoPorEvento ped = new PedidoPorEvento();
    ped.setImvCodigo(imvCodigo);
    ped.setRecriarThumbnails(false);
    ped.setPedidos(new LinkedList());
    ped.getPedidos().add(nupev);

    ThumbnailsManager thumbMgm = new ThumbnailsManager();
    thumbMgm.gerarThumbnails(ped);
  }

  public static String buildLink(BigDecimal imvcodigo, String fileName) throws Exception {
    String host = MGEParameters.requiredAsString("mge.core", "endereco.acesso.externo.wge");
    // Replaces a trailing mge segment, with optional slashes around it, by /timimob; a host ending
    // in /mge/ ends in /timimob instead.
    host = host.replaceFirst("(/?mge/?)$", "/timimob");

    String servlet = "/integracao/downloadfotos/?imovel=%s&foto=%s";

    String link = host + servlet;

    // The code and file name are inserted as they are, and the final trim removes surrounding
    // whitespace.
    return String.format(link, new Object[] { imvcodigo, fileName }).trim();
  }

  public static String buildThumbnailLink(BigDecimal imvcodigo, String fileName) throws Exception {
    // Returns a server-relative path with thumbnail=true, unlike buildLink, which prefixes the
    // external host.
    String link = "/timimob/integracao/downloadfotos/?imovel=%s&foto=%s&thumbnail=true";
    return String.format(link, new Object[] { imvcodigo, fileName }).trim();
  }

  public static void removerFotosImvBaixado(BigDecimal imvCodigo) throws Exception {
    // Deletes the local repository copy under the base folder, not the FTP folder.
    File pathImovelFotos = pathImovelFotos(imvCodigo);
    FileUtils.deleteDirectory(pathImovelFotos);
  }
}
