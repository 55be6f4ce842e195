/*
 * Holds fixed settings: a port, a timeout, a retry count, per-platform log directories taken from
 * APPDATA or HOME at class load, a log file name, and Windows commands that start and stop the
 * AssinadorDesktop service.
 */
package br.gov.am.sefaz.assinador.dk.client;

public class Constante {
		
    public static final int PORTA = 3004;
    public static final int TIMEOUT = 30000;
    public static final int QTDE_TENTATIVAS = 5;
    public static final String LOG_DIR = System.getenv("APPDATA") + "/assinador-desktop/";
    public static final String LOG_DIR_UNIX = System.getenv("HOME") + "/.assinador-desktop/";
    public static final String FILENAME = "application.log";    
    public static final String START_BAT = "cmd.exe /c sc start AssinadorDesktop";
    public static final String STOP_BAT = "cmd.exe /c sc stop AssinadorDesktop";
    
}
