// Stand-in for the diagnosed process: says it has started, then idles until it is stopped.
public class IdleProcess {

    public static void main(String[] args) throws InterruptedException {
        System.out.println("started");

        Thread.sleep(Long.MAX_VALUE);
    }
}
