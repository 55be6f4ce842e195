package br.gov.am.sefaz.util.assinatura.keystore.loader;

import br.gov.am.sefaz.assinador.dk.enums.SistemaOperacional;
import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.exceptions.DriverNotAvailableException;
import br.gov.am.sefaz.util.assinatura.exceptions.InvalidPinException;
import br.gov.am.sefaz.util.assinatura.exceptions.PKCS11NotFoundException;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreSo;
import br.gov.am.sefaz.util.assinatura.keystore.base.KeyStoreLoader;
import br.gov.am.sefaz.util.assinatura.keystore.handler.P12CallbackHandler;
import br.gov.am.sefaz.util.assinatura.util.PKCS11Util;

import java.io.File;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import resources.Configuration;

/**
 * Carrega os KeyStores dos tokens pelos drivers PKCS#11 deste sistema operacional, listados em
 * {@link Configuration} (token.linux.*, token.windows.*, token.mac.*).
 */
public class DriverKeyStoreLoader implements KeyStoreLoader {

    private static final String DRIVERS_EMPTY = "Nenhum dispositivo de certificado encontrado";
    private static final String PINNUMBER_INVALID = "PIN access to token can not be null or invalid";
    private static final String DRIVER_LOAD_ERROR = "Error on load a module PKCS#11";
    private static final String PKCS11 = "PKCS11";
    private static final String SUNPKCS11 = "SunPKCS11";
    private static final String PKCS11_CONTENT_CONFIG = "--name = %s\nlibrary = %s\nslot = %s";

    private CallbackHandler callback;

    /**
     * Retorna o primeiro KeyStore carregado.
     */
    @Override
    public KeyStore getKeyStore() {
        return this.getKeyStores().get(0);
    }

    /**
     * Tenta cada driver deste sistema. O que falha é guardado no erro e o próximo é tentado; um PIN
     * inválido interrompe a carga.
     *
     * @return lista de {@link KeyStore}, nunca vazia
     */
    @Override
    public List<KeyStore> getKeyStores() {
        DriverNotAvailableException error = new DriverNotAvailableException(DRIVERS_EMPTY);
        List<KeyStore> lista = new ArrayList<>();
        String prefixo = getPrefixoDrivers();

        for (Map.Entry<String, String> driver : Configuration.getInstance().getDrivers().entrySet()) {
            if (driver.getKey().startsWith(prefixo)) {
                try {
                    KeyStore keyStore = this.getKeyStoreFromDriver(driver.getKey(), driver.getValue());
                    if (keyStore != null) {
                        lista.add(keyStore);
                    }
                } catch (InvalidPinException e) {
                    throw e;
                } catch (Exception e) {
                    error.addError(e);
                }
            }
        }
        if (lista.isEmpty()) {
            throw error;
        }
        return lista;
    }

    @Override
    public List<KeystoreSo> getKeystoresSo() {
        List<KeystoreSo> retorno = new ArrayList<>();
        for (KeyStore ks : this.getKeyStores()) {
            retorno.add(new KeystoreSo(ks));
        }
        return retorno;
    }

    /**
     * Carrega o {@link KeyStore} do slot dado (ou, sem ele, do primeiro slot com token) do driver
     * em {@code libraryPath}, com o nome do arquivo, mais o slot, como nome do driver.
     */
    public KeyStore getKeyStoreFromDriver(String libraryPath, Long slot) {
        String nome = new File(libraryPath).getName();
        return this.getKeyStoreFromDriver(slot == null ? nome : nome + "-" + slot, libraryPath, slot);
    }

    public KeyStore getKeyStoreFromDriver(String driverName, String driverPath) {
        return this.getKeyStoreFromDriver(driverName, driverPath, null);
    }

    /**
     * Usa o slot dado ou, sem ele, o primeiro slot com token, e faz o login pelo callback. O
     * provider fica registrado, para que as assinaturas com as chaves do token o encontrem, e é
     * reaproveitado nas cargas seguintes.
     *
     * @return {@link KeyStore} carregado, ou null se o driver não tiver token
     */
    public KeyStore getKeyStoreFromDriver(String driverName, String driverPath, Long slot) {
        long[] slots;
        try {
            slots = PKCS11Util.getSlotsWithTokens(driverPath);
        } catch (IOException ex) {
            throw new PKCS11NotFoundException(DRIVER_LOAD_ERROR, ex);
        }
        if (slots == null || slots.length == 0) {
            return null;
        }

        Provider provider = Security.getProvider(SUNPKCS11 + "-" + driverName);
        try {
            if (provider == null) {
                provider = Security.getProvider(SUNPKCS11).configure(String.format(PKCS11_CONTENT_CONFIG, driverName, driverPath,
                        slot == null ? slots[0] : slot));
                Security.addProvider(provider);
            }
            ((AuthProvider) provider).login(null, this.getCallbackHandler());

            KeyStore keyStore = KeyStore.getInstance(PKCS11, provider);
            keyStore.load(null, null);
            return keyStore;
        } catch (LoginException e) {
            Logger.getLogger(DriverKeyStoreLoader.class.getName()).log(Level.INFO, null, e);
            throw new InvalidPinException(PINNUMBER_INVALID, e);
        } catch (Exception e) {
            Logger.getLogger(DriverKeyStoreLoader.class.getName()).log(Level.INFO, null, e);
            throw new PKCS11NotFoundException(DRIVER_LOAD_ERROR, e);
        }
    }

    @Override
    public void setCallbackHandler(CallbackHandler callback) {
        this.callback = callback;
    }

    /**
     * Retorna o handler configurado ou, na falta dele, o pedido de PIN {@link P12CallbackHandler}.
     */
    private CallbackHandler getCallbackHandler() {
        if (callback == null) {
            return new P12CallbackHandler();
        }
        return callback;
    }

    private static String getPrefixoDrivers() {
        SistemaOperacional so = Utils.getSo();
        if (so == SistemaOperacional.WINDOWS) {
            return "token.windows.";
        } else if (so == SistemaOperacional.MAC) {
            return "token.mac.";
        }
        return "token.linux.";
    }
}
