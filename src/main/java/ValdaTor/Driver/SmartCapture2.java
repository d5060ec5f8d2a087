package ValdaTor.Driver;

// Stand-in with no behaviour.
public class SmartCapture2
{
	SmartCapture2(int nCaptureAnswerTime) { }

    public void close() { }
}
