/*
 * Loads the key stores available on a Mac: the system keychain store, plus one PKCS#11 key store
 * for each configured "token.mac." driver whose library reports a slot holding a token.
 * getKeyStores and getKeystoresSo run the same two steps: the keychain first, where a failure is
 * only logged, then the drivers, where a failure is wrapped in KeyStoreLoaderException. Both throw
 * DriverNotAvailableException when neither step yields anything. getKeystoresSo wraps each store
 * in KeystoreSo, and getKeyStore takes the first of those. Each driver is set up in order: an
 * inline SunPKCS11 configuration is built from its first token slot, the provider is registered,
 * the user logs in through the callback handler, and then the PKCS11 key store is loaded.
 */
package br.gov.am.sefaz.util.assinatura.keystore.loader;

import br.gov.am.sefaz.util.assinatura.exceptions.DriverNotAvailableException;
import br.gov.am.sefaz.util.assinatura.exceptions.InvalidPinException;
import br.gov.am.sefaz.util.assinatura.exceptions.KeyStoreLoaderException;
import br.gov.am.sefaz.util.assinatura.exceptions.PKCS11NotFoundException;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreSo;
import br.gov.am.sefaz.util.assinatura.keystore.base.KeyStoreLoader;
import br.gov.am.sefaz.util.assinatura.keystore.handler.P12CallbackHandler;
import br.gov.am.sefaz.util.assinatura.util.PKCS11Util;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import resources.Configuration;

public class MacKeyChainLoader implements KeyStoreLoader {

    private static final String KEYCHAIN_TYPE = "KeychainStore";
    private static final String APPLE_PROVIDER = "Apple";
    private static final String MS_ERROR_LOAD = "Error on load a KeyStore from KeychainStore";
    private static final String DRIVERS_EMPTY = "Nenhum dispositivo de certificado encontrado";
    private static final String PINNUMBER_INVALID = "PIN access to token can not be null or invalid";
    private static final String DRIVER_LOAD_ERROR = "Error on load a module PKCS#11";
    private static final String DRIVERS_NOT_COMPATIBLE = "No driver in the list is compatible with your hardware";
    private static final String PKCS11 = "PKCS11";
    /**
     * Inline SunPKCS11 configuration: the leading "--" makes Provider.configure read the rest as
     * configuration text rather than as a file path, and the three placeholders take the driver
     * name, the library path and the slot number.
     */
    private static final String PKCS11_CONTENT_CONFIG_FILE = "--name = %s\nlibrary = %s\nslot= %s";
    private static final String SUNPKCS11 = "SunPKCS11";

    /**
     * Handler used for every token login; set it before calling the load methods. While it is
     * null, getCallbackHandler supplies a P12CallbackHandler instead.
     */
    private CallbackHandler callback;

    /**
     * Retorna o KeyStore carregado. Retorna o primeiro KeyStore da lista, caso
     * todas as lista retornada não esteja vazia, ou NULL caso o retorno a lista
     * esteja vazia
     *
     * @return KeyStore
     */
    @Override
    public KeyStore getKeyStore() {
        // getKeystoresSo throws instead of returning when nothing loads or driver loading fails,
        // and those exceptions propagate from here.
        List<KeystoreSo> lista = this.getKeystoresSo();
        if (!lista.isEmpty()) {
            // The first entry is the keychain store when that loaded, otherwise the first driver
            // key store.
            return lista.get(0).getKs();
        }
        return null;
    }

    /**
     * Retorna a lista de {@link KeyStore} encontrados para o carregamento.
     *
     * @return lista de {@link KeyStore}
     */
    @Override
    public List<KeyStore> getKeyStores() {
        List<KeyStore> lista = new ArrayList<>();
        //Carrega o KeychainStore
        try {
            // load(null, null) opens the keychain with no stream and no password; a failure is
            // only logged, so driver tokens are still tried.
            KeyStore result = KeyStore.getInstance(KEYCHAIN_TYPE, APPLE_PROVIDER);
            result.load(null, null);
            lista.add(result);
        } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | IOException e) {
            Logger.getLogger(DriverKeyStoreLoader.class.getName()).log(Level.SEVERE, null, e);
        }
        // Any exception from the driver scan reaches the caller wrapped in
        // KeyStoreLoaderException, including the InvalidPinException raised for a rejected PIN.
        try {
            //Carrega da lista de drivers da Apple
            lista.addAll(getKeyStoreFromDrivers());
        } catch (Exception error) {
            throw new KeyStoreLoaderException(MS_ERROR_LOAD, error);
        }
        // Empty only when the keychain store failed and no driver produced a key store.
        if (lista.isEmpty()) {
            throw new DriverNotAvailableException(DRIVERS_EMPTY);
        }
        return lista;
    }

    /**
     * Retorna a lista de {@link KeyStore} encontrados para o carregamento.
     *
     * @return lista de {@link KeystoreSo}
     */
    @Override
    public List<KeystoreSo> getKeystoresSo() {
        // Repeats the getKeyStores sequence, then wraps each result in KeystoreSo in the same
        // order, keychain store first.
        List<KeyStore> lista = new ArrayList<>();
        List<KeystoreSo> retorno = new ArrayList<>();
        //Carrega o KeychainStore
        try {
            KeyStore result = KeyStore.getInstance(KEYCHAIN_TYPE, APPLE_PROVIDER);
            result.load(null, null);
            lista.add(result);
        } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | IOException e) {
            Logger.getLogger(DriverKeyStoreLoader.class.getName()).log(Level.SEVERE, null, e);
        }
        try {
            //Carrega da lista de drivers da Apple
            lista.addAll(getKeyStoreFromDrivers());
        } catch (Exception error) {
            throw new KeyStoreLoaderException(MS_ERROR_LOAD, error);
        }
        if (lista.isEmpty()) {
            throw new DriverNotAvailableException(DRIVERS_EMPTY);
        }
        for (KeyStore ks : lista) {
            retorno.add(new KeystoreSo(ks));
        }
        return retorno;
    }

    /**
     * Tries each configured entry whose key begins with "token.mac.", using the map value as the
     * library path; with keys "token.mac.a" and "token.win.b" only one attempt is made. A null
     * result (no slot with a token) is skipped, and other per-driver failures are absorbed so that
     * the remaining drivers are still tried.
     */
    private List<KeyStore> getKeyStoreFromDrivers() {
        KeyStoreLoaderException error = new KeyStoreLoaderException(MacKeyChainLoader.DRIVERS_NOT_COMPATIBLE);

        Map<String, String> drivers = Configuration.getInstance().getDrivers();
        KeyStore keyStore;

        List<KeyStore> listaKeyStore = new ArrayList<>();

        // Without a driver map only the keychain store can be returned.
        if (drivers == null) {
            return listaKeyStore;
        }

        Set<String> keyDrivers = drivers.keySet();
        for (String driver : keyDrivers) {
            try {
                if (driver.startsWith("token.mac.")) {

                    String urlDriver = drivers.get(driver);
                    keyStore = this.getKeyStoreFromDriver(driver, urlDriver);
                    if (keyStore != null) {
                        listaKeyStore.add(keyStore);
                    }
                }
            } catch (PKCS11NotFoundException e) {
                error.addError(e);

            } catch (InvalidPinException e) {
                // A rejected PIN ends the scan at once instead of moving on to the next driver.
                throw e;
            } catch (Exception erro) {
                error.addError(erro);
            }
        }
        return listaKeyStore;
    }

    /**
     * Carrega um {@link KeyStore} a partir do caminho {@code driverPath} do
     * driver ({@code driverName}).
     *
     * @param driverName Nome do driver de acesso ao dispositivo de
     * certificados.
     * @param driverPath Caminho do Driver no sistema de arquivos.
     * @return {@link KeyStore} carregado
     */
    public KeyStore getKeyStoreFromDriver(String driverName, String driverPath) {

        String pkcs11ConfigSettings = null;
        KeyStore keyStore = null;
        try {
            try (Formatter formatter = new Formatter()) {
                // Only the first slot reporting a present token is used: with slots {3, 7} the
                // configuration gets "slot= 3". With no such slot the settings stay null, no
                // provider is touched and the method returns null.
                long[] slots = PKCS11Util.getSlotsWithTokens(driverPath);
                if (slots.length > 0) {
                    pkcs11ConfigSettings = formatter.format(PKCS11_CONTENT_CONFIG_FILE, driverName, driverPath, slots[0]).toString();
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(DriverKeyStoreLoader.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (pkcs11ConfigSettings != null) {

            try {

                // configure returns a new configured SunPKCS11 provider and leaves the base one
                // unconfigured, so each successful call registers a further provider.
                Provider pkcs11Provider = Security.getProvider(SUNPKCS11).configure(pkcs11ConfigSettings);
                Security.addProvider(pkcs11Provider);

                // Looking the provider up by name means that if one with that name was already
                // registered, addProvider leaves it in place, and both the login and
                // KeyStore.getInstance below use that registered instance.
                Provider provider = Security.getProvider(pkcs11Provider.getName());

                ((AuthProvider) provider).login(null, getCallbackHandler());

                // The login has to come first, because load(null, null) passes no PIN and relies
                // on the session the login opened.
                keyStore = KeyStore.getInstance(PKCS11, pkcs11Provider.getName());

                keyStore.load(null, null);

            } catch (LoginException e) {
                // A failed login becomes InvalidPinException, which getKeyStoreFromDrivers
                // rethrows. Any other setup failure becomes PKCS11NotFoundException, which that
                // method absorbs before moving to the next driver.
                Logger.getLogger(DriverKeyStoreLoader.class.getName()).log(Level.INFO, null, e);
                throw new InvalidPinException(PINNUMBER_INVALID, e);
            } catch (Exception e) {
                Logger.getLogger(DriverKeyStoreLoader.class.getName()).log(Level.INFO, null, e);
                throw new PKCS11NotFoundException(DRIVER_LOAD_ERROR, e);
            }
        }

        return keyStore;
    }

    @Override
    public void setCallbackHandler(CallbackHandler callback) {
        this.callback = callback;
    }

    /**
     * Retorna o handler configurado ou, na falta dele, um {@link P12CallbackHandler}.
     */
    private CallbackHandler getCallbackHandler() {
        // A new handler is created on each call while none has been set.
        if (callback == null) {
            return new P12CallbackHandler();
        }
        return callback;

    }
}
