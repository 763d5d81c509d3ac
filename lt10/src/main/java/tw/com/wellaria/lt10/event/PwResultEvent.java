/*
 * Immutable event holding one boolean result, readable directly or through getResult.
 */
package tw.com.wellaria.lt10.event;

public class PwResultEvent
{
    public final boolean result;

    public PwResultEvent(boolean result)
    {
        this.result= result;
    }

    public boolean getResult(){
        return result;
    }
}
