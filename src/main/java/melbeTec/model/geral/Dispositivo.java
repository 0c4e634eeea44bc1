package melbeTec.model.geral;

/**
 * Cadastro deste aparelho, com o cliente a que ele pertence no servidor da empresa.
 */
public class Dispositivo {

    private int mServidor_Id_Cliente = 0;

    /**
     * Id do cliente no servidor da empresa; 0 enquanto o aparelho nao estiver vinculado a um.
     */
    public int getServidor_Id_Cliente() {
        return mServidor_Id_Cliente;
    }

    /**
     * Any int is accepted. Setting 0 puts the device back in the unlinked state.
     */
    public void setServidor_Id_Cliente(int pServidor_Id_Cliente) {
        mServidor_Id_Cliente = pServidor_Id_Cliente;
    }
}
