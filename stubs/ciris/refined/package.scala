// Stand-in for the ciris-refined module, which no registry serves. Only the decoder this project
// uses: ciris's own decoder gives the value, refined's RefType and Validate check it.
package ciris

import eu.timepit.refined.api.{RefType, Validate}

package object refined {
  implicit def refTypeConfigDecoder[F[_, _], A, B, P](
      implicit decoder: ConfigDecoder[A, B],
      refType: RefType[F],
      validate: Validate[B, P]
  ): ConfigDecoder[A, F[B, P]] =
    decoder.mapEither { (key, value) =>
      refType.refine[P](value).left.map(e => ConfigError(s"${key.fold("value")(_.description)}: $e"))
    }
}
