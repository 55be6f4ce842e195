/*
 * Queries a PKCS#11 library directly through the JDK's internal wrapper to find the slots that
 * currently hold a token, logging each token's manufacturer and model. It first initialises the
 * library with flags 0. If that fails with a PKCS#11 error it retries with no init arguments, and
 * a failing retry is only logged.
 */
package br.gov.am.sefaz.util.assinatura.util;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Classe utilitária do PKCS11
 *
 */
public class PKCS11Util {

    /**
     * Construtor - não pode ser criado.
     */
    private PKCS11Util() {
    }

    /**
     * Obtem lista de slots do Provider PKCS11
     *
     * @param library caminho da biblioteca PKCS11
     * @return lista de slots com token, ou null se a biblioteca não puder ser carregada
     * @throws java.io.IOException
     */
    public static long[] getSlotsWithTokens(String library) throws IOException {
        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
        String functionList = "C_GetFunctionList";

        initArgs.flags = 0;

        PKCS11 tmpPKCS11 = null;
        long[] slotList = null;

        try {

            tmpPKCS11 = PKCS11.getInstance(library, functionList, initArgs, false);

        } catch (IOException ex) {
            Logger.getLogger(PKCS11Util.class.getName()).log(Level.SEVERE, null, ex);
            // A library that cannot be loaded surfaces to the caller as IOException; only PKCS#11
            // errors get the retry.
            throw ex;
        } catch (PKCS11Exception ex) {
            Logger.getLogger(PKCS11Util.class.getName()).log(Level.SEVERE, null, ex);
            try {
                initArgs = null;
                tmpPKCS11 = PKCS11.getInstance(library, functionList, initArgs, true);
            } catch (IOException | PKCS11Exception e) {
                Logger.getLogger(PKCS11Util.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        if (tmpPKCS11 != null) {
            try {
                // C_GetSlotList(true) lists only slots with a token present. The result stays null
                // when both initialisations failed or the listing throws, so callers receive null
                // rather than an empty array.
                slotList = tmpPKCS11.C_GetSlotList(true);
                for (long slot : slotList) {
                    CK_TOKEN_INFO tokenInfo = tmpPKCS11.C_GetTokenInfo(slot);
                    Logger.getLogger(PKCS11Util.class.getName()).log(Level.INFO, new StringBuilder("slot: ").append(slot).append("\nmanufacturerID: ")
                            .append(String.valueOf(tokenInfo.manufacturerID)).append("\nmodel: ").append(String.valueOf(tokenInfo.model)).toString());
                }
            } catch (Exception ex) {
                Logger.getLogger(PKCS11Util.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return slotList;

    }
}
