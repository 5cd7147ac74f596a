/*
 * Starts the health-check server on a free port, checks its answers, then signals it to stop and
 * checks the exit code it returns.
 */
package callario.ppm.jobs

import cats.effect.{ContextShift, ExitCode, IO, Timer}
import cats.effect.concurrent.Ref
import eu.timepit.refined.types.net.NonSystemPortNumber
import fs2.concurrent.SignallingRef
import java.net.{HttpURLConnection, ServerSocket, URL}
import org.junit.Assert._
import org.junit.Test

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

class HealthCheckTest {
  implicit val contextShift: ContextShift[IO] = IO.contextShift(ExecutionContext.global)
  implicit val timer: Timer[IO]               = IO.timer(ExecutionContext.global)

  // Retries while the server is still starting
  @tailrec
  private def status(port: Int, path: String, tries: Int = 50): Int =
    // Each connection failure retries up to 50 times, 100 ms apart, about five seconds for
    // startup, before the last error is thrown.
    Try(new URL(s"http://127.0.0.1:$port$path").openConnection().asInstanceOf[HttpURLConnection].getResponseCode) match {
      case Success(code)           => code
      case Failure(_) if tries > 0 => Thread.sleep(100); status(port, path, tries - 1)
      case Failure(e)              => throw e
    }

  @Test(timeout = 30000) def serveWhileAnswersHealthAndStopsWithExitCode(): Unit = {
    // Binding port 0 gets a free port from the OS; closing the socket releases it for the server.
    val socket = new ServerSocket(0)
    val port   = socket.getLocalPort
    socket.close()
    val run = for {
      stop   <- SignallingRef[IO, Boolean](false)
      exit   <- Ref.of[IO, ExitCode](ExitCode(3))
      // start runs the server on a fiber so the requests below can proceed; lastOrError yields the
      // final ExitCode, expected to be the 3 in exit.
      server <- HealthCheck.serveWhile[IO](NonSystemPortNumber.unsafeFrom(port), "127.0.0.1", stop, exit).compile.lastOrError.start
      codes  <- IO(status(port, "/health") -> status(port, "/other"))
      _      <- stop.set(true)
      code   <- server.join
    } yield (codes, code)
    assertEquals(((204, 404), ExitCode(3)), run.unsafeRunSync())
  }
}
