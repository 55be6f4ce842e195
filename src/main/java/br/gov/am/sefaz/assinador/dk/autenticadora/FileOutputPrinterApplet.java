/*
 * Writes a text to the LPT1 parallel port by opening the port as a file and printing through a
 * PrintStream. The result is kept in sucesso and the last failure text in msgErro. The constructor
 * prints at once, so a caller reads isSucesso and getMsgErro right after construction.
 */
package br.gov.am.sefaz.assinador.dk.autenticadora;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class FileOutputPrinterApplet {
        
    private String msgErro = null;
    private boolean sucesso = false;
    
    /**
     * The text is wrapped in newlines here, and print adds "\n\r", so "ABC" goes out as
     * "\nABC\n\r".
     */
    public FileOutputPrinterApplet(String texto) {
        print(new StringBuilder("\n").append(texto).append("\n").toString());
    }
     
    public void print(String texto)
    {
        FileOutputStream file = null;
        String port = "LPT1"; //<-- your port
        try {
            file = new FileOutputStream(port);
        } catch (FileNotFoundException exception) {
            msgErro = "File cant not be used in port '"+port+"'.\n";
            exception.printStackTrace();
            // sucesso stays false, so the caller sees the failure together with this message.
            return;
        }
                
           PrintStream printer = null;
           try{
               printer = new PrintStream(file);
               printer.print(texto+"\n\r");
               printer.flush();
               // PrintStream keeps write errors to itself, so they are asked for here.
               if (printer.checkError()) {
                   msgErro = "File cant not be written in port '"+port+"'.\n";
                   // The finally block below still closes the printer before this return takes
                   // effect, and sucesso stays false.
                   return;
               }
           }finally{
              if (printer != null) {
                 try {
                     printer.close();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
              }              
           }
           try{
               file.flush();
                    // sucesso is set only after the write passed checkError. A later close failure
                    // still replaces msgErro.
                    sucesso = true;
           }catch (IOException exception) {
               msgErro = "File cant not be flushed in port '"+port+"'.\n";
           }finally{
               try {
                   file.close();
               } catch (IOException exception) {
                   msgErro = "File cant not be closed in port '"+port+"'.\n";
               }
           }
    }
    
    public String getMsgErro() {
        return msgErro;
    }

    public boolean isSucesso() {
        return sucesso;
    }
    
}
