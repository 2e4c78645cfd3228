/*
 * Wraps one Apache Commons Net FTPClient session. A config string of the form
 * host:port@user:password is parsed, the password is optionally decrypted, and the client is
 * connected and logged in before any other call. selectFolder and parentFolder move the remote
 * working directory and track it in workingDirectory; the file methods then list, download,
 * upload, rename or delete relative to it. Each failing step is reported through SKError with its
 * own code. Callers must call close, or the static close, to disconnect.
 */
package br.com.meldaria.timimob.model.fotos;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpHelper {

	/**
	 * Created in connect; every other instance method assumes connect has already run.
	 */
	private FTPClient ftpClient;

	private String usuario;
	private String senha;
	private String endereco;
	private int porta;
	/**
	 * Last path printed by the server, updated on login, in selectFolder and in parentFolder.
	 */
	private String workingDirectory;

	private static final Pattern regexPorta;

	static {
		// Captures the digits after the first colon of the host part, so srv:2121 yields port
		// 2121.
		regexPorta = Pattern.compile(":([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	public static FtpHelper connect(String strConfig) throws Exception {
		return connect(strConfig, true);
	}

	/**
	 * Splits on @ into host and account, and on : into user and password; anything other than
	 * exactly two parts fails. A password containing @ or : is therefore rejected, as is an empty
	 * one. The host part must contain a colon followed by digits.
	 */
	public static FtpHelper connect(String strConfig, boolean decrypt) throws Exception {
		FtpHelper helper = new FtpHelper();
		String[] config = strConfig.split("@");
		if (config.length != 2) { // Erro string de conexão fora do padrão.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E01037",
					(IllegalArgumentException) new IllegalArgumentException(
							"String de conexão fora do padrão. Verifique: " + strConfig));
		}

		String host = config[0];
		Matcher mPorta = regexPorta.matcher(host);
		mPorta.find();
		helper.porta = Integer.parseInt(mPorta.group(1));
		// The address is everything before the colon match, so srv:2121 gives srv.
		helper.endereco = host.substring(0, mPorta.start());

		String[] account = config[1].split(":");
		if (account.length != 2) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E01037",
					(IllegalArgumentException) new IllegalArgumentException(
							"String de conexão fora do padrão. Verifique: " + strConfig));
		}

		helper.usuario = account[0];

		if (decrypt) {
			helper.senha = PasswordFormat.decryptSmtpPassword(account[1], false);
		} else {
			helper.senha = account[1];
		}

		// Connects immediately, so the returned helper is already logged in.
		helper.connect();
		return helper;
	}

	private FtpHelper() {
	}

	/**
	 * Parses the same way as the static factory, but checks the account before the port and
	 * reports TIM_E01038 instead of TIM_E01037.
	 */
	public FtpHelper(String strConfig, boolean decrypt) throws Exception {

		String[] config = strConfig.split("@");
		if (config.length != 2) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E01038",
					(IllegalArgumentException) new IllegalArgumentException(
							"String de conexão fora do padrão. Verifique: " + strConfig));
		}

		String host = config[0];

		String[] account = config[1].split(":");
		if (account.length != 2) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E01038",
					(IllegalArgumentException) new IllegalArgumentException(
							"String de conexão fora do padrão. Verifique: " + strConfig));
		}

		Matcher mPorta = regexPorta.matcher(host);
		mPorta.find();
		this.porta = Integer.parseInt(mPorta.group(1));
		this.endereco = host.substring(0, mPorta.start());

		usuario = account[0];

		if (decrypt) {
			this.senha = PasswordFormat.decryptSmtpPassword(account[1], false);
		} else {
			this.senha = account[1];
		}

		this.connect();
	}

	/**
	 * Moves up one level and reports whether the printed path actually changed. It returns false
	 * when the path stays the same, such as when already at the top.
	 */
	public boolean parentFolder() throws Exception {
		ftpClient.changeToParentDirectory();
		String directory = ftpClient.printWorkingDirectory();

		boolean directoryChanged = false;
		if (!directory.equals(workingDirectory)) {
			directoryChanged = true;
			workingDirectory = directory;
		}

		return directoryChanged;
	}

	public void selectFolder(String folderName) throws Exception {
		selectFolder(folderName, false);
	}

	public void selectFolder(String folderName, boolean createIfNotExist) throws Exception {
		folderName = StringUtils.getEmptyAsNull(folderName);
		// Always starts from /, so folderName is treated as absolute; a null or empty name leaves
		// the client at /.
		ftpClient.cwd("/");

		if (folderName != null) {
			// Backslashes become slashes, and empty segments from leading, trailing or doubled
			// separators are skipped. For example, \a//b becomes cwd a, then cwd b.
			folderName = folderName.replaceAll("\\\\", "/");
			String[] folders = folderName.split("/");
			for (String folder : folders) {
				if (folder.trim().length() == 0) {
					continue;
				}

				ftpClient.cwd(folder);

				// A negative reply means the segment is missing or not accessible. Without
				// createIfNotExist the method throws; with it, the folder is made and then
				// entered.
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
					if (!createIfNotExist) {
						throw (FolderNotExistsException) SKError.registry(TSLevel.ERROR, "TIM_E01039",
								(FolderNotExistsException) new FolderNotExistsException(
										"Pasta \"" + folderName + "\" não existe ou você não possui permissão para utilizá-la. Erro: "
												+ ftpClient.getReplyString()));
					} else {
						ftpClient.makeDirectory(folder);
						ftpClient.cwd(folder);
					}
				}

				// Refreshed after each segment, so it matches the server even if a later segment
				// throws.
				workingDirectory = ftpClient.printWorkingDirectory();
			}
		}
	}

	/**
	 * Thrown by selectFolder when a segment cannot be entered and creating it was not requested.
	 */
	public static class FolderNotExistsException extends Exception {
		public FolderNotExistsException(String message) {
			super(message);
		}
	}

	/**
	 * Each call builds a new client and records the starting directory. A ConnectException becomes
	 * an IllegalStateException, and a negative greeting or login reply becomes a plain Exception.
	 */
	private void connect() throws Exception {
		ftpClient = new FTPClient();
		try {
			ftpClient.connect(endereco, porta);
		} catch (ConnectException e) {
			e.printStackTrace();
			IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "TIM_E01040",
					(IllegalStateException) new IllegalStateException(
							"Não foi possível conectar ao servidor FTP: " + endereco + ":" + porta));
			throw error;
		}

		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) { // Não foi possível conectar no servidor.
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01041", (Exception) new Exception(
					"Não foi possível conectar no servidor: " + endereco + ":" + porta + ". Código erro: "
							+ ftpClient.getReplyCode()));
		}

		// The boolean returned by login is not used; the reply code is checked instead.
		ftpClient.login(usuario, senha);

		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01042", (Exception) new Exception(
					"Erro ao efetuar login no servidor. Código erro: " + ftpClient.getReplyCode()));
		}

		workingDirectory = ftpClient.printWorkingDirectory();
	}

	public List<FTPFile> listFiles() throws Exception {
		return listFiles(null);
	}

	/**
	 * Lists the current directory and keeps regular files only. With a regex, a name is kept if
	 * the pattern is found anywhere in it, case-insensitively, so jpg matches FOTO.JPG.
	 */
	public List<FTPFile> listFiles(String regex) throws Exception {
		List<FTPFile> files = new ArrayList<FTPFile>();
		Pattern pattern = null;
		if (regex != null) {
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		FTPFile[] list = ftpClient.listFiles();
		for (FTPFile file : list) {
			if (!file.isFile()) {
				continue;
			}

			if (pattern != null) {
				Matcher m = pattern.matcher(file.getName());
				if (m != null && m.find()) {
					files.add(file);
				}
			} else {
				files.add(file);
			}
		}

		return files;
	}

	public String retrieveFileAsString(String fileName) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so no byte is lost in the conversion.
		return new String(retrieveFileAsBytes(fileName), "ISO-8859-1");
	}

	public byte[] retrieveFileAsBytes(String fileName) throws Exception {
		ByteArrayOutputStream out = null;
		// File type 2 is binary mode in FTPClient, so bytes are not altered by ASCII line-ending
		// conversion.
		ftpClient.setFileType(2);

		try {
			out = new ByteArrayOutputStream();
			// The whole file is buffered in memory before it is returned.
			ftpClient.retrieveFile(fileName, out);

			return out.toByteArray();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public void renameFile(String from, String to) throws Exception {
		ftpClient.rename(from, to);

		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01043", (Exception) new Exception(
					"Não foi possível renomear o arquivo \"" + from + "\" para \"" + to + "\". Erro: " + ftpClient.getReplyString()));
		}
	}

	public void deleteFile(String pathFile) throws Exception {
		ftpClient.deleteFile(pathFile);

		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01044", (Exception) new Exception(
					"Não foi possível deletar o arquivo \"" + pathFile + "\". Erro: " + ftpClient.getReplyString()));
		}
	}

	public void uploadFile(String content, String fileName) throws Exception {
		// getBytes uses the platform default charset.
		uploadFile(content.getBytes(), fileName);
	}

	public void uploadFile(byte[] content, String fileName) throws Exception {
		OutputStream ftpOut = null;
		try {
			ftpClient.setFileType(2);
			ftpOut = ftpClient.storeFileStream(fileName);
			// storeFileStream returns null when the server refuses the transfer. The message then
			// names the current remote directory and adds the reply text when the reply is
			// negative.
			if (ftpOut == null) {
				StringBuffer msg = new StringBuffer();
				msg.append("Não foi possível transferir o arquivo para \"{0}\".");
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
					msg.append(" Erro: ").append(ftpClient.getReplyString());
				}
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00527", (Exception) new Exception(
						msg.toString().replace("{0}", ftpClient.printWorkingDirectory())));
			}

			ftpOut.write(content);
			ftpOut.flush();
			// Closing the data stream ends the transfer before the reply code is read.
			ftpOut.close();

			int errorCode = ftpClient.getReplyCode();
			// Accepts 150 (FILE_STATUS_OK), 110, 120 or 125 as the preliminary reply.
			// completePendingCommand then reads the final reply and must succeed for the upload to
			// count.
			if (errorCode != FTPReply.FILE_STATUS_OK && errorCode != 120
					&& errorCode != 125 && errorCode != 110) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01045",
						(Exception) new Exception("Erro ao enviar arquivo. Código do erro: " + errorCode));
			}
			if (!ftpClient.completePendingCommand()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01045",
						(Exception) new Exception("Erro ao enviar arquivo. Código do erro: " + ftpClient.getReplyCode()));
			}
		} finally {
			// Also closes the stream when an exception was thrown before the normal close.
			if (ftpOut != null) {
				ftpOut.close();
			}

		}
	}

	/**
	 * Disconnects only a client that exists and is connected, so calling it twice is harmless.
	 */
	public void close() throws Exception {
		if (ftpClient != null && ftpClient.isConnected()) {
			ftpClient.disconnect();
		}
	}

	/**
	 * Null-tolerant variant for finally blocks; any error while disconnecting is swallowed.
	 */
	public static void close(FtpHelper ftp) {
		if (ftp != null) {
			try {
				ftp.close();
			} catch (Exception e) {
			}
		}
	}

}
