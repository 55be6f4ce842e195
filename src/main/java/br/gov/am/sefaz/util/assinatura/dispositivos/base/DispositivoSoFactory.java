/*
 * Builds Dispositivo objects that each hold a Keystore: a RepositorioWindows listing operating
 * system keystores from a KeyStoreLoader, an Arquivo over a PKCS12 file, or a Token over a PKCS11
 * driver slot. The file and token overloads of carregar create the keystore and call inicializar
 * before attaching it, so a failure surfaces as InicializandoKeystoreException and no device is
 * returned. carregarDispositivos and carregarDispositivo look for slots holding tokens in driver
 * libraries, then reuse the token overload of carregar for each slot, logging and skipping any
 * slot that fails.
 */
package br.gov.am.sefaz.util.assinatura.dispositivos.base;

import br.gov.am.sefaz.util.assinatura.dispositivos.Arquivo;
import br.gov.am.sefaz.util.assinatura.dispositivos.RepositorioWindows;
import br.gov.am.sefaz.util.assinatura.dispositivos.Token;
import br.gov.am.sefaz.util.assinatura.exceptions.InicializandoKeystoreException;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreArquivo;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreSo;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreToken;
import br.gov.am.sefaz.util.assinatura.keystore.base.KeyStoreLoader;
import br.gov.am.sefaz.util.assinatura.keystore.base.KeyStoreLoaderFactory;
import br.gov.am.sefaz.util.assinatura.keystore.base.Keystore;
import br.gov.am.sefaz.util.assinatura.keystore.base.TipoKeystore;
import br.gov.am.sefaz.util.assinatura.keystore.handler.P12CallbackHandler;
import br.gov.am.sefaz.util.assinatura.util.PKCS11Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;

public class DispositivoSoFactory {
		
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private DispositivoSoFactory() {}
	
	public static Dispositivo carregar() {
		RepositorioWindows repositorio = new RepositorioWindows ();
		
		KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader();
		List<KeystoreSo> lista = loader.getKeystoresSo();
		List<Keystore> listaKs = new ArrayList<Keystore>();
		// The entries are copied one by one because a List<KeystoreSo> cannot be assigned to a
		// List<Keystore>, and this gives the repository its own list.
		for (Keystore ks : lista) { listaKs.add(ks);}
		repositorio.setLista(listaKs);
		repositorio.setNome(TipoKeystore.WINDOWS_MY.getNome());
		
		return repositorio;
	}
	
	public static Dispositivo carregar(String caminho, String senha) throws InicializandoKeystoreException {
		Arquivo arquivo = new Arquivo (caminho, senha);
		
		// The file is read with the provider named BC, and inicializar needs a non-null senha.
		Keystore ks = new KeystoreArquivo(caminho, senha, TipoKeystore.PKCS12, "BC");
		ks.inicializar();
		arquivo.setKs(ks);
		
		return arquivo;
	}
	
	public static Dispositivo carregar(String nome, String biblioteca, Long slot, String senha, CallbackHandler callback) throws InicializandoKeystoreException {
		Token token = new Token(biblioteca, slot, senha);
		token.setNome(nome);
		
		// senha goes only to the Token, while the keystore receives callback, and nome is passed
		// as its provider argument.
		Keystore ks = new KeystoreToken(TipoKeystore.PKCS11, biblioteca, slot, callback, nome);
		ks.inicializar();
		token.setKs(ks);
		token.setProvider(ks.getProvider());
		
		return token;
	}
	
	public static List<Dispositivo> carregarDispositivos(Map<String, String> providers, CallbackHandler callback) {
		List<Dispositivo> dispositivosConectados = new ArrayList<>();
		// Each entry maps a name (key) to a driver library path (value), and the name becomes the
		// token's nome.
		for (Map.Entry<String, String> entry : providers.entrySet()) {
			String provider = entry.getKey();
			String value = entry.getValue();
			Logger.getLogger(DispositivoSoFactory.class.getName()).log(Level.INFO, new StringBuilder().append(provider).append(" - ").append(value).toString());
			
			File f = new File(value);
			long[] tokenSlots = null;
			int length = 0;
			// If the path is missing, or listing the slots throws IOException, tokenSlots stays
			// null and the loop below adds nothing for this entry.
			if (f.exists()) {
				try {
					tokenSlots = PKCS11Util.getSlotsWithTokens(f.getAbsolutePath());
					length = tokenSlots.length;
				} catch (IOException ex) {
					Logger.getLogger(DispositivoSoFactory.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			for (int i = 0; (tokenSlots != null) && (i < length); i++) {
				long slot = tokenSlots[i];
				try {
					// The cast holds because this overload of carregar always returns a Token, and
					// senha is null here. Any exception, InicializandoKeystoreException included,
					// is logged and the next slot is tried.
					Token t = (Token)DispositivoSoFactory.carregar(provider, value, Long.valueOf(slot), null, callback);
					dispositivosConectados.add(t);
				} catch (Exception e) {
					Logger.getLogger(DispositivoSoFactory.class.getName()).log(Level.SEVERE, null, e);
					
					Logger.getLogger(DispositivoSoFactory.class.getName()).log(Level.INFO, "Erro carregando token: {0} - {1} - {2}", new Object[] { provider, value, e.getMessage() });
				}
			}
		}
		return dispositivosConectados;
	}
	
	/**
	 * Uses one driver library path as both name and library, and opens each token slot with a new
	 * P12CallbackHandler. Returns null when the file is missing, listing the slots fails or every
	 * slot fails. Each success replaces the previous one, so if slots 0 and 2 both load, the slot
	 * 2 token is returned.
	 */
	public static Dispositivo carregarDispositivo(String provider) {
		long[] tokenSlots = null;
		int length = 0;
		Dispositivo dispositivoConectado = null;

		Logger.getLogger(DispositivoSoFactory.class.getName()).log(Level.INFO, provider);

		File f = new File(provider);
		if (f.exists()) {
			try {
				tokenSlots = PKCS11Util.getSlotsWithTokens(f.getAbsolutePath());
				length = tokenSlots.length;
			} catch (IOException ex) {
				Logger.getLogger(DispositivoSoFactory.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		for (int i = 0; (tokenSlots != null) && (i < length); i++) {
			long slot = tokenSlots[i];
			try {
				Token t = (Token) DispositivoSoFactory.carregar(provider, provider, Long.valueOf(slot), null,
						new P12CallbackHandler());
				dispositivoConectado = t;
			} catch (Exception e) {
				Logger.getLogger(DispositivoSoFactory.class.getName()).log(Level.SEVERE, null, e);

				Logger.getLogger(DispositivoSoFactory.class.getName()).log(Level.INFO, "Erro carregando token: {0} - {1}",
						new Object[] { provider, e.getMessage() });
			}
		}

		return dispositivoConectado;
	}
	
	/**
	 * Works like carregar() but uses the PKCS11 loader and also sets the first keystore found as
	 * the repository's ks. With an empty list, ks is left unset.
	 */
	public static Dispositivo carregarP11() {
		RepositorioWindows repositorio = new RepositorioWindows ();
		
		KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoaderP11();
		List<KeystoreSo> lista = loader.getKeystoresSo();
		List<Keystore> listaKs = new ArrayList<Keystore>();
		for (Keystore ks : lista) { listaKs.add(ks);}
		repositorio.setLista(listaKs);
		if(!lista.isEmpty()) {
			repositorio.setKs(listaKs.get(0));
		}
		repositorio.setNome(TipoKeystore.PKCS11.getNome());
		
		return repositorio;
	}
}
