/*
 * Serves a minimal HTTP health-check endpoint, where GET /health answers 204 No Content and any
 * other request gets 404. Port and bind address are read from environment variables with
 * fallbacks, and defaultServe loads both before building and running the server. serveWhile lets a
 * caller stop the server through a signal instead.
 */
package callario.ppm.jobs

import cats.effect._
import cats.effect.concurrent.Ref
import cats.implicits._
import ciris._
import ciris.refined._
import eu.timepit.refined.types.net.NonSystemPortNumber
import fs2._
import fs2.concurrent.Signal
import org.http4s._
import org.http4s.dsl.Http4sDsl
import org.http4s.implicits._
import org.http4s.server.Router
import org.http4s.server.blaze._

object HealthCheck {

  val DEFAULT_PORT: NonSystemPortNumber = NonSystemPortNumber.unsafeFrom(1025)
  /**
   * Binds on every IPv4 interface.
   */
  val DEFAULT_BIND: String              = "0.0.0.0"

  val port: ConfigValue[NonSystemPortNumber] =
    // A set but unparseable or out-of-range port fails loading; the default applies only when the
    // variable is unset.
    env("HEALTH_CHECK_PORT").as[NonSystemPortNumber].default(DEFAULT_PORT)

  val bindAddress: ConfigValue[String] =
    env("HEALTH_CHECK_BIND_ADDRESS").as[String].default(DEFAULT_BIND)

  /**
   * A configuration error fails the returned effect before any server starts; otherwise it
   * completes only when the server stream ends.
   */
  def defaultServe[F[_]: Async: ContextShift: ConcurrentEffect: Timer]: F[Unit] =
    (port, bindAddress).mapN(serve[F] _).load[F].flatMap(_.compile.drain)

  def serve[F[_]: ConcurrentEffect: Timer](
      port: NonSystemPortNumber,
      bindAddress: String
  ): Stream[F, ExitCode] = createHttpServer(port, bindAddress).serve

  def serveWhile[F[_]: ConcurrentEffect: Timer](
      port: NonSystemPortNumber,
      bindAddress: String,
      terminateWhenTrue: Signal[F, Boolean],
      exitWith: Ref[F, ExitCode]
  ): Stream[F, ExitCode] =
    // Stops once terminateWhenTrue turns true and emits the code held in exitWith.
    createHttpServer(port, bindAddress).serveWhile(terminateWhenTrue, exitWith)

  def routes[F[_]: Sync]: HttpRoutes[F] = {
    val dsl = new Http4sDsl[F] {}
    import dsl._
    HttpRoutes.of[F] {
      case GET -> Root / "health" =>
        NoContent()
    }
  }

  def createHttpServer[F[_]](
    port: NonSystemPortNumber,
    bindAddress: String
  )(implicit F: ConcurrentEffect[F], timer: Timer[F]): BlazeServerBuilder[F] =
    // Mounting under "" keeps the route at /health, and orNotFound turns unmatched requests into
    // 404 responses.
    BlazeServerBuilder[F]
      .withoutBanner
      .bindHttp(port.value, bindAddress)
      .withHttpApp(Router("" -> routes[F]).orNotFound)
}
