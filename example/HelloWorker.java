import com.dorrizo.core.JtmApplDomain;
import com.dorrizo.core.JtmBaseApplicationWorker;
import com.dorrizo.core.JtmMainStartupParam;

/**
 * Example application worker: greets the name typed on the "hello" screen.
 */
public class HelloWorker extends JtmBaseApplicationWorker {

    /** The payload of the hello screen. */
    public static class HelloScreen {
        public String name = "";
        public String greeting = "";
    }

    @Override
    public void handleInitialEntry(JtmApplDomain jtmApplDomain) {
        // The remembered name is reset to empty on every initial entry. handleGuiRequest stores a
        // name only after it passes the check.
        jtmApplDomain.setLinkageData("hello", "lastName", "");
        jtmApplDomain.nextScreenName = "hello";
    }

    @Override
    public void handleGuiRequest(JtmApplDomain jtmApplDomain) {
        HelloScreen screen = jtmApplDomain.getScreenDef(HelloScreen.class);
        // A missing payload, a null name or an empty name returns before setScreenDef and
        // setLinkageData, so only errorMsg changes. A name of spaces passes.
        if (screen == null || screen.name == null || "".equals(screen.name)) {
            jtmApplDomain.errorMsg = "Please type a name";
            return;
        }
        screen.greeting = "Hello, " + screen.name + "!";
        // The greeting reaches the reply only once the edited screen is stored back.
        jtmApplDomain.setScreenDef(HelloScreen.class, screen);
        jtmApplDomain.setLinkageData("hello", "lastName", screen.name);
    }

    @Override
    public void handleReturnFromPrevious(JtmApplDomain jtmApplDomain) {
        jtmApplDomain.replyCode = "OK";
    }

    public static void main(String[] args) {
        // parameters first: the worker reads scene.folder and scene.suffix when it is built
        JtmMainStartupParam.getInst().checkStartParams(args);
        new HelloWorker().processing();
    }
}
