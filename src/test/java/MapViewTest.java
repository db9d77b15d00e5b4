import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapViewTest extends PhoneTest {

  @Test
  public void startsOnTheMapOfTheSample() throws InterruptedException {
    // the nearest level around the world's centre: ЛЕТНИЙ САД's green right of the cursor
    assertEquals(PARK, pixel(147, 126));
  }

}
