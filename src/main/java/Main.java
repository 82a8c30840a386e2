/**
 * Starts a game of ten rows by ten columns with fifteen bombs.
 */
public class Main{
    public static void main(String args[]){
        Demineur frame = new Demineur(15,10,10); 
        frame.setVisible(true); 
    }
}
