/*
 * Builds Dispositivo objects for three storage kinds: the Windows personal store, a PKCS#12 file
 * and PKCS#11 tokens. Each carregar overload creates the device, builds the matching Keystore,
 * calls inicializar() and attaches the keystore, so the returned device is ready for alias and
 * certificate lookups. carregarDispositivos and carregarDispositivo scan PKCS#11 libraries for
 * slots that hold tokens. They pass each slot to the token overload, logging and skipping slots
 * that fail to load.
 */
package br.gov.am.sefaz.util.assinatura.dispositivos.base;

import br.gov.am.sefaz.util.assinatura.dispositivos.Arquivo;
import br.gov.am.sefaz.util.assinatura.dispositivos.RepositorioWindows;
import br.gov.am.sefaz.util.assinatura.dispositivos.Token;
import br.gov.am.sefaz.util.assinatura.exceptions.InicializandoKeystoreException;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreArquivo;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreToken;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreWindows;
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

public class DispositivoFactory {

    /**
     * Only static helpers are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private DispositivoFactory() {
    }

    /**
     * The name comes from TipoKeystore.WINDOWS_MY, and the provider is read from the keystore
     * after it is initialized.
     */
    public static Dispositivo carregar() throws InicializandoKeystoreException {
        RepositorioWindows d = new RepositorioWindows();

        Keystore ks = new KeystoreWindows(TipoKeystore.WINDOWS_MY);
        ks.inicializar();
        d.setKs(ks);
        d.setNome(TipoKeystore.WINDOWS_MY.getNome());
        d.setProvider(ks.getProvider());

        return d;
    }

    public static Dispositivo carregar(String caminho,
            String senha) throws InicializandoKeystoreException {
        Arquivo arquivo = new Arquivo(caminho, senha);

        // The PKCS#12 file is opened through the provider registered as "BC" (Bouncy Castle). Only
        // the keystore is attached here; the device name and provider are not set.
        Keystore ks = new KeystoreArquivo(caminho, senha, TipoKeystore.PKCS12, "BC");
        ks.inicializar();
        arquivo.setKs(ks);

        return arquivo;
    }

    public static Dispositivo carregar(String nome, String biblioteca, Long slot,
            String senha, CallbackHandler callback) throws InicializandoKeystoreException {
        Token t = new Token(biblioteca, slot, senha);
        t.setNome(nome);

        // inicializar may fail with InicializandoKeystoreException, which propagates to the
        // caller; the provider is read only after it succeeds.
        Keystore ks = new KeystoreToken(TipoKeystore.PKCS11, biblioteca, slot, callback, nome);
        ks.inicializar();
        t.setKs(ks);
        t.setProvider(ks.getProvider());

        return t;
    }

    /**
     * Each map entry pairs a display name (key) with a PKCS#11 library path (value). A missing
     * file or a slot-reading error leaves that entry with no devices. Every slot with a token
     * becomes a Token with a null password, leaving login to the callback. A failing slot is
     * logged and skipped, so the returned list may be empty.
     */
    public static List<Dispositivo> carregarDispositivos(Map<String, String> providers,
            CallbackHandler callback) {
        List<Dispositivo> dispositivosConectados = new ArrayList<Dispositivo>();
        for (Map.Entry<String, String> entry : providers.entrySet()) {
            String provider = entry.getKey();
            String value = entry.getValue();
            Logger.getLogger(DispositivoFactory.class.getName()).log(Level.INFO,
                    provider + " - " + value);

            File file = new File(value);

            long[] tokenSlots = null;
            int length = 0;
            if (file.exists()) {
                try {
                    tokenSlots = PKCS11Util.getSlotsWithTokens(file.getAbsolutePath());
                    length = tokenSlots.length;
                } catch (IOException ex) {
                    Logger.getLogger(DispositivoFactory.class.getName()).log(
                            Level.SEVERE, null, ex);
                }
            }
            // tokenSlots stays null when the file is missing or the slot query threw, so the loop
            // runs zero times.
            for (int i = 0; tokenSlots != null && i < length; i++) {
                long slot = tokenSlots[i];
                try {
                    Token t = (Token) carregar(provider, value, slot, null, callback);

                    dispositivosConectados.add(t);
                } catch (Exception e) {
                    Logger.getLogger(DispositivoFactory.class.getName()).log(
                            Level.SEVERE, null, e);
                    Logger.getLogger(DispositivoFactory.class.getName()).log(
                            Level.INFO, "Erro carregando token: {0} - {1} - {2}",
                            new Object[]{provider, value, e.getMessage()});
                }
            }
        }

        return dispositivosConectados;
    }

    /**
     * The path serves as both the device name and the library. Each successful slot overwrites the
     * result, so with tokens in slots 0 and 3 the token of slot 3 is returned. Null comes back
     * when the file is missing, no slot has a token or every load fails.
     */
    public static Dispositivo carregarDispositivo(String provider) {
        Dispositivo dispositivoConectado = null;
        Logger.getLogger(DispositivoFactory.class.getName()).log(Level.INFO,
                provider);

        File file = new File(provider);

        long[] tokenSlots = null;
        int length = 0;
        if (file.exists()) {
            try {
                tokenSlots = PKCS11Util.getSlotsWithTokens(file.getAbsolutePath());
                length = tokenSlots.length;
            } catch (IOException ex) {
                Logger.getLogger(DispositivoFactory.class.getName()).log(Level.SEVERE,
                        null, ex);
            }
        }

        for (int i = 0; tokenSlots != null && i < length; i++) {
            long slot = tokenSlots[i];
            try {
                // A new P12CallbackHandler is made for each slot.
                Token t = (Token) carregar(provider, provider, slot, null,
                        new P12CallbackHandler());

                dispositivoConectado = t;

            } catch (Exception e) {
                Logger.getLogger(DispositivoFactory.class.getName()).log(Level.SEVERE,
                        null, e);
                Logger.getLogger(DispositivoFactory.class.getName()).log(Level.INFO,
                        "Erro carregando token: {0} - {1}",
                        new Object[]{provider, e.getMessage()});
            }
        }

        return dispositivoConectado;
    }
}
